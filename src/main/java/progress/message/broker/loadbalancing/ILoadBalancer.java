package progress.message.broker.loadbalancing;

/**
 * This interface must be implemented by classes intended to replace the broker's 
 * default load balancing function.  The custom load balancer class will be 
 * invoked by the broker whenever a new JMS connection is established.
 *
 **/

public interface ILoadBalancer
{
    /**
     * Called by the broker to initialize load balancer.  Provides it with access
     * to broker information of this instance.

     * @param brokerContext Provides access to broker information.
     */
    public void initialize(IBrokerContext brokerContext);

    /**
     * Called each time a JMS connection is established with the broker.  It can 
     * attempt to redirect the client by updating the <code>IConnectionContext</code> 
     * instance passed in.  Returns <code>true</code> if modifications have been 
     * made to the <code>IConnectionContext</code>. Otherwise, returns <code>false</code>.
     *
     * @param context Provides access to the connection being established.
     * @return <code>true</code> if modifications have been made to the <code>IConnectionContext</code>. 
     *      Otherwise, returns <code>false</code>.
     */
    public boolean onConnect(IConnectionContext context);
    
    /**
     * Called by the broker as it is shutting down.
     *
     */
    public void shutdown();

    /**
     * Set reference to next load balancer in chained list.
     * 
     * @param nextLoadBalancer reference to next load balancer in chained list
     */
    public void setNext(ILoadBalancer nextLoadBalancer);
    
    /**
     * Return reference to next load balancer in chained list.
     * 
     * @return reference to next load balancer in chained list
     */
    public ILoadBalancer getNext();

    /**
     * This method returns the name of the loadbalancer instance.
     * 
     * @return the name of this load balancer
     */
    public String getName();

}
