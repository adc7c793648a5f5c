package progress.message.gr;

import com.bradetec.net.http.HttpRemoteBroker;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;

/**
 * Keeps the remote brokers that messages are routed to: those of the
 * routing connections of HTTP type, made as the first message for their
 * node comes; there are no others until routing between nodes is
 * configured.
 */
public final class RouterManager
{
    private final Hashtable<Long, RemoteBroker> m_remoteBrokers = new Hashtable<Long, RemoteBroker>();
    private final Hashtable<String, HttpRemoteBroker> m_httpRemoteBrokers = new Hashtable<String, HttpRemoteBroker>();
    private final RouteForwarder m_routeForwarder = new RouteForwarder();

    public RouteForwarder getRouteForwarder()
    {
        return m_routeForwarder;
    }

    /** The remote brokers (RemoteBroker). */
    public Enumeration getAllRemoteBrokers()
    {
        return m_remoteBrokers.elements();
    }

    /** The remote broker of the node nodeName, or null. */
    public synchronized IRemoteBroker getRemoteBroker(String nodeName)
    {
        HttpRemoteBroker hrb = m_httpRemoteBrokers.get(nodeName);
        RoutingConnectionInfo rci = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(nodeName);
        if (hrb == null && rci != null && rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_HTTP)
            m_httpRemoteBrokers.put(nodeName, hrb = new HttpRemoteBroker(rci));
        return hrb;
    }

    /** Forgets the remote brokers, and stops those of HTTP, as the broker stops. */
    public synchronized void shutdown()
    {
        for (Iterator<HttpRemoteBroker> it = m_httpRemoteBrokers.values().iterator(); it.hasNext(); )
            it.next().shutdown();
        m_httpRemoteBrokers.clear();
    }
}
