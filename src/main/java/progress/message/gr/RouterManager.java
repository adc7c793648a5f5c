package progress.message.gr;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps the remote brokers that messages are routed to; there are none
 * until routing between nodes is configured.
 */
public final class RouterManager
{
    private final Hashtable<Long, RemoteBroker> m_remoteBrokers = new Hashtable<Long, RemoteBroker>();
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
}
