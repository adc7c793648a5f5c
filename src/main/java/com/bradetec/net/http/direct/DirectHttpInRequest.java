package com.bradetec.net.http.direct;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Message;
import progress.message.jimpl.Queue;

/**
 * Class to extend the basic Content Piping HttpInRequest, which is responsible
 * for providing the interface between an HTTP_IN connection and its configuration
 * data.  This Direct implementation provides some differentials, such as setting
 * JMS message type, and overriding methods to do direct conversion types.
 */
public class DirectHttpInRequest extends HttpInRequest {
    
    /**
     * Resolved receive target: either a sonicfs URL or a queue name from JNDI lookup or the URL
     * itself. Stays null until mapReceiveDestination resolves it.
     */
    protected String m_destinationURLforReceive = null;

    /**
     * Constructor.
     * 
     * @param request
     */
    public DirectHttpInRequest (HttpServletRequest request) {
        super (request);
    }


    
    /**
     * Instantiate a JMS message, setting the firstPropName and
     * firstPropValue as the first property of the message.  This is
     * here for Direct to enable finding a conversion type and
     * setting the message type
     */
    protected Message createMessage (Hashtable contentMaps)
      throws PropertyMissingException,
        PropertyBadValueException,
            JMSException,
            MessageHandlingException
    {
        // First off, convert the HTTP Content-Type header value to a JMS message type and set that
        // into the message body.  This will have 'message' and 'messageFormat' filled in, if a
        // mapping for this content-type was found, or not filled in for the default (byte message).
        String messageType = null;
        
        // Check if it is an HTTP Get method
        if (this.isGet()) {
            // A GET always maps to "MESSAGE", whatever its Content-Type.
            messageType = "MESSAGE" ;
        }
        if (messageType == null) {
            // Check the content type, if not already taken care above
            String  contentType = this.getProperty ("Content-Type",
                                                    false); // no exception on missing property
            // contentType may be null here, because a missing header is not an error.
            messageType = contentTypeToMessageType (contentType, contentMaps);
        }

        return super.createMessage (messageType,
                                    "Content-Type");
    } // createMessage

    
    
    @Override
    /**
     * Handle all things related to the destination of the request message; formats
     * this from various DirectHttpInConfig properties; queue or topic and name.
     */
    protected void handleDestination (String               destinationQueue,
                                      String               destinationTopic)
      throws PropertyMissingException,
             PropertyBadValueException,
             JMSException
    {
        // A non-null destination already resolved here takes precedence, and the queue/topic names
        // are then not checked.
        Destination dest= this.getJMSDestination( ); 
        if (dest != null) {
            super.handleDestination (dest);
            return;
        }
        
        // Exactly one of queue or topic is required: neither gives a missing-property error, both
        // give a bad-value error.
        if (null == destinationTopic && null == destinationQueue) {
            throw new PropertyMissingException ("DestinationQueue"
                                                + " or "
                                                + "DestinationTopic");
        }
        if (null != destinationTopic && null != destinationQueue) {
            throw new PropertyBadValueException ("DestinationQueue"
                                                 + " and "
                                                 + "DestinationTopic"
                                                 + " defined.");
        }
        
        super.handleDestination (destinationQueue,
                                 destinationTopic);
    } //handleDestination

    
    @Override
    /**
     * Handle all things related to the replyto destination of the request message; formats
     * this from various DirectHttpInConfig properties; queue or topic and name.
     */
    protected void handleReplyTo (String                 replyToQueue,
                                  String                 replyToTopic)
      throws PropertyBadValueException,
             JMSException
    {
        // Reply-to is optional, but at most one of queue or topic may be set.
        if (null == replyToTopic && null == replyToQueue) {
            return;
        }
        if (null != replyToTopic && null != replyToQueue) {
            throw new PropertyBadValueException ("ReplyToQueue"
                                                 + " and "
                                                 + "ReplyToTopic"
                                                 + " defined.");
        }
        
        super.handleReplyTo (replyToQueue,
                             replyToTopic);
    } //handleReplyTo

    
    /**
     * Handle all things related to setting message props, etc; delegates to the new parent object
     * architecture.
     */
    public void handleCommonProperties (DirectHttpInConfig config)
      throws JMSException,
         PropertyBadValueException,
            PropertyMissingException
    {
        // Destination property
        this.handleDestination (config.destinationQueue,
                                config.destinationTopic );
        
        // DeliveryMode property
        this.handleDeliveryMode (config.deliveryMode,
                                 "DeliveryMode");

        // Priority property
        this.handlePriority (config.priority,
                             "Priority");

        // Time to Live property
        this.handleTimeToLive (config.timeToLive); 

        // ReplyTo property
        this.handleReplyTo(config.replyToQueue,config.replyToTopic);

        // Type property
        this.handleType(config.type);

        // Notify Undelivered property
        this.handleNotifyUndeliv(config.notifyUndelivered);
        
        // Preserve Undelivered property
        this.handlePreserveUndeliv(config.preserveUndelivered);
        
        // Undelivered destination and type.
        this.handleDestinationUndeliv(config.undeliveredDestinationType, config.undeliveredDestinationName);

        // Custom properties (all of them except the ones taken care of above)
        this.handleCopyAllProperties ( );

        // creates a request URL property
        this.handleRequestURL();

        // creates a request method property
        this.handleRequestMethod();    

    }
    
    
    /**
    *  create jms message and then handle all things related to setting message props, etc; 
    *  delegates to the new parent object architecture, 
    *  this is where the props go from HttpConfigInfo to jms message
    *  instead of dealing with it at the servlet level
    *  
    * @param config
    * @return
    * @throws JMSException 
    * @throws PropertyBadValueException 
    * @throws PropertyMissingException
    * @throws MessageHandlingException 
    */
   
   protected Message handleMessage(DirectHttpInConfig config) 
           throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException,IOException
   {
       
           // Order matters: the message is created first, then properties and body are copied onto
           // it. The result comes from m_message, not from createMessage's return value.
           Hashtable contentMaps = config.getContentMappings();
           
           //need to create message object from parent class in order to use its methods  
           //create message is really to set the jms type
           createMessage(contentMaps);
           
           //props from config get copied onto jms message
           handleCommonProperties(config);   

           //copy body
           handleEncodedContent ();

           return m_message;  //the content has now been encoded into message         
   }


    /**
    * identify if we have jms destination
    * @param config
    * @throws Exception
    */
    public void mapJMSDestination( DirectHttpInConfig config ) throws Exception
    {
        // Resolves only once per request; later calls keep the first result.
        if( m_jmsDestination == null ) 
        {
            m_jmsDestination = getJMSDestination( config, this.getRequest().getRequestURI() );
        }
    }   
    
    /**
    * identify if we have receive url and handle jndi lookup
    * @param config
    * @throws Exception
    */
    public void mapReceiveDestination( DirectHttpInConfig config ) throws Exception 
    {
        //check if receive path is defined
        if( m_destinationURLforReceive == null ) 
        {
            // Null means no ReceiveURL is configured, and the field stays null.
            String url =  getReceiveURL( config, this.getRequest().getRequestURI() );
            if(url != null)
            {
                if(HttpHelper.isJndi(url))
                {
                    Destination q = HttpHelper.jndiDestinationLookup(this, url);
                    if (q != null)
                    {
                        // The lookup result is stored as its string form. A null lookup leaves the
                        // field null, so a later call tries again.
                        m_destinationURLforReceive = q.toString();
                    }
                }
                else
                {
                    m_destinationURLforReceive = url;
                }
            }
        }
    }
    
    /**
    * Extract destination from the dest URL
    * @param config
    * @param String requestPath
    * @return
    * @throws MalformedURLException
    * @throws DestinationLookupException
    */
    public Destination getJMSDestination( DirectHttpInConfig config, String  requestPath)
            throws MalformedURLException, DestinationLookupException 
    {
        // A cached destination is returned without re-reading the config.
        if( m_jmsDestination != null )
            return m_jmsDestination;
        try 
        {
            // Precedence is DestinationURL, then DestinationQueue, then DestinationTopic. If none
            // is set, the result is null.
            if (config.destinationURL != null) 
            {
                String url = HttpHelper.applySuffix(config.urlEntryName, config.destinationURL, requestPath);
                if(HttpHelper.isSonic(url))
                {
                    url = HttpHelper.sonicToJndiEntry(url);                         
                } 

                m_jmsDestination = HttpHelper.jndiDestinationLookup(this, url);
            } 
            else if (config.destinationQueue != null) 
            {
                m_jmsDestination = new Queue(config.destinationQueue,
                        true);
            } 
            else if (config.destinationTopic != null) 
            {
                m_jmsDestination = DestinationFactory.createTopic(config.destinationTopic);
            }

        } 
        catch (JMSException e) 
        {
            // JMS failures are wrapped; MalformedURLException passes through unchanged.
            throw new DestinationLookupException(this, e);
        }
        
        return m_jmsDestination;
    }
    

    /**
    * Extract a receiveQueue from subpath
    * @param config
    * @param String requestPath
    * @return
    * @throws MalformedURLException
    * @throws Exception
    */
    private String getReceiveURL(DirectHttpInConfig config, String requestPath) throws MalformedURLException, Exception 
    {
        if( m_destinationURLforReceive != null )
            return m_destinationURLforReceive;
        
        if (config.receiveURL != null) 
        {
            String url = HttpHelper.applySuffix(config.urlEntryName, config.receiveURL, requestPath);
            HttpConstants.DEBUG("request.getSonicfsURL for: " + requestPath + " result URL" + url, 0);

            // Any "../" in the URL, checked after the request path suffix is applied, is refused.
            if (url.indexOf("../") != -1) 
            {
                throw new Exception("HTTP_NOT_AUTHORIZED: " + url);
            }
            
            // Only sonicfs or JNDI URLs are accepted.
            if (!HttpHelper.isSonicfs(url) && !HttpHelper.isJndi(url)) 
            {
                throw new Exception("sonicfs or JNDI protocol expected: " + url);
            }
            return url;
        }
        return null;
    }
    
    
    
    /**
     * Reads the whole file into memory in 2048-byte chunks. Any failure is reported as a plain
     * Exception naming the URL, and the cause is not kept.
     */
    public byte[] readSonicfsFile () throws Exception
    {
        ByteArrayOutputStream bos = null;
        try (InputStream in = HttpHelper.getSonicfsFile (m_destinationURLforReceive))
        {
             bos = new ByteArrayOutputStream ();
            
            byte buf[] = new byte[2048];
            int len = 0;
            // read returns -1 at end of stream; a zero-length read just loops again.
            while ((len = in.read(buf)) >= 0)
            {
                bos.write(buf, 0, len);
            }
        }
        catch (Exception e)
        {
            throw new Exception ("Failed to retrieve file: " + m_destinationURLforReceive);
        }
        return bos.toByteArray();
    }
    
    /**
     * A sonicfs target means file retrieval; any other resolved target is treated as a queue name
     * by getReceiveQueueName. Both are false/null while unresolved.
     */
    boolean isFileRetrival ()
    {
        if (     m_destinationURLforReceive != null
            && HttpHelper.isSonicfs (m_destinationURLforReceive)
           )
        {
            return true;
        }
        return false;
    }
    
    String getReceiveQueueName ()
    {
        if (     m_destinationURLforReceive != null
            && !HttpHelper.isSonicfs (m_destinationURLforReceive)
           )
        {
            return m_destinationURLforReceive;
        }
        return null;
    }
    
}
