package com.bradetec.net.http.direct;

import com.bradetec.net.http.HttpConfigInfo;

import java.util.Hashtable;

/** 
 * This is the Direct bridge configuration data holder. An instance of this class holds the current state of the
 * content piping for a given HTTP_IN connection.
 */
public class DirectHttpInConfig implements Cloneable
{
    //Jmsprops
    public String   deliveryMode = "NON_PERSISTENT";
    public String   destinationQueue = null;
    public String   destinationTopic = null;
    public String   destinationURL = null;
    public String   receiveQueue = null;
    public String   receiveURL = null;
    public String   replyToQueue = null;
    public String   replyToTopic = null;
    public int      priority = 0;
    public String   type = null;
    public Boolean  notifyUndelivered = null;
    public Boolean  preserveUndelivered = null;
    public long     timeToLive = 0;
    public String   user = null;
    public Boolean  oneway = null;
    public int      contentReplyTimeout = 0;
    
    //Content and headers
    public Hashtable        contentMaps = null;
    
    //Authentication/Pre configuration
    public boolean   basicAuthentication = false;
    public boolean   certificateAuthentication = false;
    public boolean   userPreconfigured = false;
    public String    urlEntryName = null;
    public String    soapRoles = null;
    public String    wsdlLocation = null;
    
    //Undelivered destination type and name.  Only relevant if preserveUndelivered is on.
    public String    undeliveredDestinationType = null;
    public String    undeliveredDestinationName = null;
    
    
    /**
     * Field order matters here: PreserveUndelivered is read before isPreserveUndelivered() is
     * used, and oneway plus ReceiveQueue/ReceiveURL are set before isReceive()/isURLReceive() are
     * checked.
     */
    public DirectHttpInConfig (HttpConfigInfo configInfo)
    {
        //jms
        this.user = configInfo.getStringElement("User");
        this.deliveryMode = configInfo.getStringElement("DeliveryMode", "NON_PERSISTENT");
        this.destinationQueue = configInfo.getStringElement("DestinationQueue");
        this.destinationTopic = configInfo.getStringElement("DestinationTopic");
        this.destinationURL = configInfo.getStringElement("DestinationURL");
        this.receiveQueue = configInfo.getStringElement("ReceiveQueue");
        this.receiveURL = configInfo.getStringElement("ReceiveURL");
        this.priority = configInfo.getIntElement("Priority", 0);
        this.replyToQueue = configInfo.getStringElement("ReplyToQueue");
        this.replyToTopic = configInfo.getStringElement("ReplyToTopic"); 
        this.type = configInfo.getStringElement("Type");
        this.timeToLive = configInfo.getLongElement("TimeToLive", 0);
        this.notifyUndelivered = configInfo.getBooleanElement("NotifyUndelivered");
        this.preserveUndelivered = configInfo.getBooleanElement("PreserveUndelivered");
        String requestMode = configInfo.getStringElement("RequestMode");
        //authentication info
        this.basicAuthentication = configInfo.getBooleanElement("HTTP_BASIC", false);
        this.certificateAuthentication = configInfo.getBooleanElement("SSL_CERTIFICATE", false);
        // Unlike the two authentication flags, CONFIG_USER defaults to true when absent.
        this.userPreconfigured = configInfo.getBooleanElement("CONFIG_USER", true);      
        this.urlEntryName = configInfo.getName();
        
        //Undelivered destination. Only store it if preserveUndelivered is turned on.
        if (isPreserveUndelivered())
        {
            // Left null unless PreserveUndelivered is true.
            this.undeliveredDestinationType = configInfo.getStringElement("UNDELIVERED_DESTINATION_TYPE");
            this.undeliveredDestinationName = configInfo.getStringElement("UNDELIVERED_DESTINATION_NAME");
        }
        
        if ( (requestMode != null) && requestMode.equalsIgnoreCase("WS") )
        {
            this.soapRoles = configInfo.getStringElement("SOAP_ROLES");
            this.wsdlLocation = configInfo.getStringElement("WSDL_LOCATION");
            // WS mode is always two-way and applies no lower bound to ContentReplyTimeout.
            this.contentReplyTimeout = configInfo.getIntElement("ContentReplyTimeout");
            this.oneway = new Boolean(false);
        }
        else
        {
            // "Receive" is handled as "ContentReply", so it also makes the connection two-way.
            if( requestMode != null && requestMode.equalsIgnoreCase("Receive") )
            {
                requestMode = "ContentReply";
            }
            
			if((requestMode != null) && requestMode.equalsIgnoreCase("ContentReply")) 
			{
				this.oneway = new Boolean(false);			
			}
			else
			{
				// Any other mode, including a missing RequestMode, is one-way.
				this.oneway = new Boolean(true);
			}

			// This must follow the oneway assignment, because both checks return false for one-way
			// connections.
			if (isReceive() || isURLReceive())
			{
				// Receive: default 3, floor 1, so a configured 0 becomes 1. Otherwise: default 60,
				// floor 10, so a configured 5 becomes 10.
				this.contentReplyTimeout = configInfo.getIntElement("ContentReplyTimeout", 3);
				this.contentReplyTimeout = Math.max(this.contentReplyTimeout, 1);
			}
			else
			{
				this.contentReplyTimeout = configInfo.getIntElement("ContentReplyTimeout", 60);
				this.contentReplyTimeout = Math.max(this.contentReplyTimeout, 10);
			}
        }
        
		//load the content mappings
		this.contentMaps = configInfo.getContentMappings ( ); 
    }

    @Override
    public DirectHttpInConfig clone() throws CloneNotSupportedException
    {
        // Object.clone is shallow, so the copy shares the contentMaps Hashtable with this
        // instance.
        return( (DirectHttpInConfig)super.clone() );
    }
  
    public boolean isOneway()
    {
        // A null oneway counts as one-way.
        return    (oneway==null)
                ? true
                : oneway.booleanValue();
    }
    
    
    /**
     * Determine if the receiveURL is provided
     */
    public final boolean isURLReceive()
    {
        return checkIsReceive(receiveURL);
    }
    
    /**
     * Determine if the receiveQueue is provided
     */
    public final boolean isReceive()
    {
        return checkIsReceive( receiveQueue );    
    }
    
    private boolean checkIsReceive(String receiveFrom)
    {
        // It is passed either receiveQueue or receiveURL. It is
        // true only for a two-way connection with that value set.
        return (!isOneway() && (receiveFrom != null));              
    }
    
    /**
     * Get the content mappings
     */
    public Hashtable getContentMappings()
    {
        return this.contentMaps;
    }
    
    /**
     * @return  a clone of this DirectHttpInConfig object.
     */
    public DirectHttpInConfig clonedCopy()
    {
        try {
            return this.clone();
        }
        catch (Exception e) {
            // A clone failure gives null, so callers must handle a null copy.
            return null;
        }
    }
    
    /**
     * A convenience method to get the preserveUndelivered Boolean value,
     * treating null as false.
     * 
     * @return preserveUndelivered boolean value
     */
    public final boolean isPreserveUndelivered() {
        return  preserveUndelivered==null
                ? false
                : preserveUndelivered.booleanValue();
    }
}
