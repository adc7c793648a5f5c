package progress.message.broker.loadbalancing;

/**
 * This class is an abstract base class for <code>ILoadBalancer</code> implementation.
 *
 **/
public abstract class AbstractLoadBalancer implements ILoadBalancer
{
    
}
