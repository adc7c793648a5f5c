package progress.message.broker;

/**
 * Parses durable app ids of the form "$DURABLE$", an optional "$CC$", the client id, "$", then the
 * subscription name.
 */
public class DurableSubscriptionUtil 
{
        /**
         * return the jms clientid of a durable appid
         */
        public static String getJMSClientID (String durAppID) 
        {
                // check whether we've been given a durable
                if (!durAppID.startsWith("$DURABLE$")) 
                {
                        return null;
                }
                
                // strip off beginning bit
                String str = durAppID.substring(9);
                if (str.startsWith("$CC$")) 
                {
                    str = str.substring("$CC$".length());
                }

                // take everything up to the '$' as the client ID
                String jmsClientID = str.substring(0, str.indexOf("$"));
                return jmsClientID;
        }

        /**
         * return the subscription name of a durable appid or null if not a durable appid
         */
        public static String getSubscriptionName (String durAppID) 
        {
                // check whether we've been given a durable
                if (!durAppID.startsWith("$DURABLE$")) 
                {
                        return null;
                }
                
                // strip off beginning bit
                String str = durAppID.substring(9);
                if (str.startsWith("$CC$")) 
                {
                    str = str.substring("$CC$".length());
                }

                // take the second part of string as the subscription name
                str.substring(0, str.indexOf("$"));
                // The name is everything after the first "$", including any later "$". Example:
                // "$DURABLE$$CC$app$sub" gives "sub".
                String subNm = str.substring(str.indexOf("$") + 1);
                return subNm;
        }
        
        /**
         * return true if durable appid is a connection consumer or false otherwise
         */
        public static boolean isConnectionConsumer (String durAppID) 
        {
                // A connection consumer id has "$CC$" directly after the prefix.
                return durAppID.startsWith("$DURABLE$$CC$");
        }
        
        /**
         * get connection id from durable appid string and client context
         * of the durable subscriber. Null is returned if there is no chan0.
         * throws an exeption if the name is not a durable subscrption
         */
    	public static String getConnectID (String appID, IClientContext cc) 
    	{
	      	// Here "$DURABLE$" may appear anywhere in the id, not only as a prefix.
	      	if ((appID == null) || (appID.indexOf("$DURABLE$") < 0))
	      	{
	      		throw new IllegalArgumentException(appID + " not a durable subscriber appid");
	      	}
	     
	      	if (cc == null)
	      	{
	      		throw new IllegalArgumentException("not a valid durable subscriber client context");
	      	}
	      
	      	String connectID = null;
	    	
	    	AgentConnection ac = cc.getConnection();
	    	if (ac != null)
	    	{
	    		AgentListener al = ac.getAgentListener();
	    		if (al != null)
	    		{
	    			String chan0AppID = al.getChan0Appid();
	    			if (chan0AppID != null)
	    			{
	    				// The connect id is the part of the channel-0 app id before
	    				// "$CONNECTION$"; substring throws if that marker is absent.
	    				connectID = chan0AppID.substring(0, 
	    				                chan0AppID.indexOf("$CONNECTION$"));
	    			}
	    		}
	    	}
	    	
	    	return connectID;
	    }
}
