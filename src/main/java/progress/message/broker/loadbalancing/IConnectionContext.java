package progress.message.broker.loadbalancing;

/**
 * This interface is implemented by the broker to provide <code>ILoadBalancer</code> 
 * instances with access to information about an individual connection.  
 * An instance of this interface is passed to an <code>ILoadBalancer</code> instance 
 * when it is invoked by the broker. 
 *
 */

public interface IConnectionContext
{
    /**
     * Returns URL to which this client has connected plus any additional client 
     * data the client provided when connecting. 
     */
    String getClientData();
    
    /**
     * Returns the IP address of the client as seen from the perspective of 
     * the broker.
     */
    String getClientHost();
    
    /**
     * Returns the port on the client that is (will be) used to communicate 
     * with the broker.
     */
    int getClientPort();

    /**
     * Returns the name of the broker acceptor used to terminate the connection.
     */
    String getAcceptorName();
    
    /**
     * Attempts to redirect the client to the specified broker. 
     * 
     * @param brokerURL The URL of the broker to which the client should redirect the JMS connection.
     */
    public void setNewBrokerURL(String brokerURL);

    /**
     * Returns the JMS Client ID associated with this connection if available.
     */
    String getJMSClientID();

    /**
     * Return the connect ID of this connection
     */
    String getConnectID();

    /**
     * Returns the IP address used locally for this connection.
     */
    String getLocalClientHost();
}
