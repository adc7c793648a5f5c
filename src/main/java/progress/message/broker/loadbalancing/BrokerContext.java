package progress.message.broker.loadbalancing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.INeighbor;
import progress.message.interbroker.Interbroker;

/**
 * A broker's context for load balancers. This broker's own gives its
 * settings and acceptors, and its counts as the registrar and the queues
 * hold them now; a neighbor's holds the values (getValues) that the
 * neighbor answered. The contexts of the connected neighbors are asked of
 * them once, and again when the neighbors connected change or noCache says
 * so.
 */
public final class BrokerContext implements IBrokerContext
{
    // a neighbor's values, or null for this broker's own context
    private final Properties m_values;
    private INeighbor[] m_asked = null;
    private IBrokerContext[] m_neighbors = null;

    public BrokerContext()
    {
        m_values = null;
    }

    BrokerContext(Properties values)
    {
        m_values = values;
    }

    public String getBrokerName()
    {
        return m_values == null ? Config.BROKER_NAME : m_values.getProperty("name");
    }

    /** The URLs of the acceptors of the protocol (their PROTOCOL), comma separated; external ones where they have them. */
    public String getAcceptorURLs(String protocol)
    {
        if (m_values != null)
            return m_values.getProperty("urls." + protocol.toUpperCase(), "");
        StringBuilder urls = new StringBuilder();
        for (Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors(); e.hasMoreElements(); )
        {
            for (Object o : ((Hashtable) e.nextElement()).values())
            {
                Acceptor acceptor = (Acceptor) o;
                if (protocol.equalsIgnoreCase(acceptor.getProperties().getProperty("PROTOCOL")))
                    urls.append(urls.length() == 0 ? "" : ",")
                        .append(acceptor.getExternalURL() != null ? acceptor.getExternalURL() : acceptor.getURL());
            }
        }
        return urls.toString();
    }

    public String getClusterName()
    {
        return m_values == null ? Interbroker.getInterbroker().getCollective() : m_values.getProperty("cluster");
    }

    public int getLoadBalancingWeight()
    {
        return m_values == null ? Config.LOAD_BALANCING_WEIGHT : Integer.parseInt(m_values.getProperty("weight"));
    }

    public IBrokerContext[] getNeighborBrokerContexts()
    {
        return getNeighborBrokerContexts(false);
    }

    /** A neighbor's context has none. */
    public synchronized IBrokerContext[] getNeighborBrokerContexts(boolean noCache)
    {
        if (m_values != null)
            return new IBrokerContext[0];
        INeighbor[] active = Interbroker.getInterbroker().getActiveNeighbors();
        if (noCache || m_neighbors == null || !Arrays.equals(active, m_asked))
        {
            ArrayList<IBrokerContext> contexts = new ArrayList<IBrokerContext>();
            for (int i = 0; i < active.length; i++)
            {
                try
                {
                    Properties values = ContextExchange.ask(active[i].getID());
                    if (values != null)
                        contexts.add(new BrokerContext(values));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            m_asked = active;
            m_neighbors = contexts.toArray(new IBrokerContext[0]);
        }
        return m_neighbors;
    }

    public int getConnectionCount()
    {
        return count(0);
    }

    public int getSessionCount()
    {
        return count(1);
    }

    public int getNonDurableTopicSubscriberCount()
    {
        return count(2);
    }

    public int getDurableTopicSubscriberCount()
    {
        return count(3);
    }

    public int getQueueReceiverCount()
    {
        return count(4);
    }

    public int getQueueBrowserCount()
    {
        return count(5);
    }

    private int count(int i)
    {
        return m_values == null ? AgentRegistrar.getAgentRegistrar().getLoadCounts()[i] : Integer.parseInt(m_values.getProperty("count" + i));
    }

    /** One of the URLs of the list, at random. */
    public String selectRedirectURL(String urlList)
    {
        String[] urls = urlList.trim().split("\\s*,\\s*");
        return urls[ThreadLocalRandom.current().nextInt(urls.length)];
    }

    /** This broker's values, as a neighbor's context holds them. */
    public Properties getValues()
    {
        Properties values = new Properties();
        values.setProperty("name", getBrokerName());
        if (getClusterName() != null)
            values.setProperty("cluster", getClusterName());
        values.setProperty("weight", String.valueOf(getLoadBalancingWeight()));
        for (Enumeration e = AcceptorHolder.getAcceptorHolder().getAcceptors(); e.hasMoreElements(); )
        {
            Hashtable acceptors = (Hashtable) e.nextElement();
            String protocol = ((Acceptor) acceptors.values().iterator().next()).getProperties().getProperty("PROTOCOL").toUpperCase();
            values.setProperty("urls." + protocol, getAcceptorURLs(protocol));
        }
        int[] counts = AgentRegistrar.getAgentRegistrar().getLoadCounts();
        for (int i = 0; i < counts.length; i++)
            values.setProperty("count" + i, String.valueOf(counts[i]));
        return values;
    }
}
