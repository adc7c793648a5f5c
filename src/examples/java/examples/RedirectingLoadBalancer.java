package examples;

import progress.message.broker.loadbalancing.AbstractLoadBalancer;
import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * An example of a custom load balancer, as a user supplies one (the
 * broker's LOAD_BALANCERS names it): it sends every second connect to the
 * URL that the JVM setting redirect.url gives, and passes the others on to
 * the next load balancer of the chain.
 */
public class RedirectingLoadBalancer extends AbstractLoadBalancer
{
    private int m_connects = 0;

    public synchronized boolean onConnect(IConnectionContext context)
    {
        if (++m_connects % 2 == 0)
        {
            context.setNewBrokerURL(System.getProperty("redirect.url"));
            return true;
        }
        return getNext() != null && getNext().onConnect(context);
    }
}
