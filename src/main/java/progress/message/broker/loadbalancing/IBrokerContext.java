package progress.message.broker.loadbalancing;

/**
 * This interface is implemented by the broker to provide <code>ILoadBalancer</code>
 * instances with access to information about various aspects of the broker's state.
 *
 * Note that all references to "broker" within the interface refer to this instance
 * of the broker (IBrokerContext) unless otherwise noted.
 *
 **/

public interface IBrokerContext
{
    /**
     * Returns the name of this broker.
     */
    String getBrokerName();
    
    /**
     * Returns the <code>accept</code> based URLs of this broker for the given 
     * protocol.
     * 
     * @param protocol The protocol for which the URLs are desired.
     * 
     */
    String getAcceptorURLs(String protocol);
    
    /**
     * Returns the broker's cluster name, if any.
     */
    String getClusterName();
    
    /**
     * Returns this broker's load balancing weight as set by the administrator.
     * 
     */
    int getLoadBalancingWeight();

    /**
     * Returns an array of <code>IBrokerContext</code>s - one for each member of
     * this broker's cluster.
     */
    IBrokerContext[] getNeighborBrokerContexts();

    /**
     * Returns an array of <code>IBrokerContext</code>s - one for each member of
     * this broker's cluster.
     * 
     * @param noCache If <code>false</code> use cached values.
     * Otherwise, get the latest cluster information.
     */
    IBrokerContext[] getNeighborBrokerContexts(boolean noCache);

    /**
     * Returns number of JMS connections on this broker.
     */
    int getConnectionCount();

    /**
     * Returns number of JMS sessions on this broker.
     */
    int getSessionCount();

    /**
     * Returns number of non-durable JMS topic subscribers on this broker.
     */
    int getNonDurableTopicSubscriberCount();

    /**
     * Returns number of durable JMS topic subscribers on this broker.
     */
    int getDurableTopicSubscriberCount();

    /**
     * Returns number of JMS queue receivers on this broker.
     */
    int getQueueReceiverCount();

    /**
     * Returns number of JMS queue browsers on this broker.
     */
    int getQueueBrowserCount();

    /**
     * Selects one URL from the given URL list. 
     * 
     * @return The URL of the broker to which a client should redirect the JMS connection.
     */
    public String selectRedirectURL(String urlList);

}
