package progress.message.broker.loadbalancing;

/**
 * This class is an abstract base class for <code>ILoadBalancer</code> implementation.
 *
 * It keeps the broker's context it was initialized with and the next load
 * balancer of the chain; its name is its class name, and it has nothing to
 * do at shutdown.
 **/
public abstract class AbstractLoadBalancer implements ILoadBalancer
{
    private IBrokerContext m_brokerContext;
    private ILoadBalancer m_next;

    public void initialize(IBrokerContext brokerContext)
    {
        m_brokerContext = brokerContext;
    }

    /** The broker's context it was initialized with. */
    protected IBrokerContext getBrokerContext()
    {
        return m_brokerContext;
    }

    public void shutdown()
    {
    }

    public void setNext(ILoadBalancer nextLoadBalancer)
    {
        m_next = nextLoadBalancer;
    }

    public ILoadBalancer getNext()
    {
        return m_next;
    }

    public String getName()
    {
        return getClass().getName();
    }
}
