package progress.message.broker.loadbalancing;

import java.util.HashMap;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;

/**
 * The broker's default load balancing: this broker and its connected
 * neighbors take the connects in turn, each in proportion to its weight
 * (each connect goes to the broker furthest behind its share). A connect
 * that a neighbor is to take goes to one of its URLs of the protocol that
 * the client connected with.
 */
final class DefaultLoadBalancer extends AbstractLoadBalancer
{
    // broker name -> how far it is behind its share
    private final HashMap<String, Integer> m_behind = new HashMap<String, Integer>();

    public synchronized boolean onConnect(IConnectionContext context)
    {
        IBrokerContext self = getBrokerContext();
        IBrokerContext[] neighbors = self.getNeighborBrokerContexts();
        IBrokerContext chosen = self;
        int total = 0;
        for (int i = -1; i < neighbors.length; i++)
        {
            IBrokerContext broker = i < 0 ? self : neighbors[i];
            int weight = Math.max(0, broker.getLoadBalancingWeight());
            total += weight;
            m_behind.merge(broker.getBrokerName(), weight, Integer::sum);
            if (m_behind.get(broker.getBrokerName()) > m_behind.get(chosen.getBrokerName()))
                chosen = broker;
        }
        m_behind.merge(chosen.getBrokerName(), -total, Integer::sum);
        Acceptor acceptor = AcceptorHolder.getAcceptorHolder().getAcceptor(context.getAcceptorName());
        String urls = chosen == self || acceptor == null ? "" : chosen.getAcceptorURLs(acceptor.getProperties().getProperty("PROTOCOL"));
        if (urls.length() == 0)
            return false;
        context.setNewBrokerURL(chosen.selectRedirectURL(urls));
        return true;
    }
}
