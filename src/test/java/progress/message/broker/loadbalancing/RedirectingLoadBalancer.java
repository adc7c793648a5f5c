package progress.message.broker.loadbalancing;

/**
 * A custom load balancer, as a user supplies one: it sends every second
 * connect to the URL that the JVM setting redirect.url gives, and passes
 * the others on to the next load balancer of the chain. It keeps the
 * broker's context it was initialized with.
 */
public class RedirectingLoadBalancer extends AbstractLoadBalancer
{
    static volatile IBrokerContext s_context;
    private int m_connects = 0;

    public void initialize(IBrokerContext brokerContext)
    {
        super.initialize(brokerContext);
        s_context = brokerContext;
    }

    public synchronized boolean onConnect(IConnectionContext context)
    {
        if (++m_connects % 2 == 0)
        {
            context.setNewBrokerURL(System.getProperty("redirect.url"));
            return true;
        }
        return getNext() != null && getNext().onConnect(context);
    }

    /** A load balancer that fails at each connect. */
    public static class Failing extends AbstractLoadBalancer
    {
        public boolean onConnect(IConnectionContext context)
        {
            throw new IllegalStateException("failing load balancer");
        }
    }
}
