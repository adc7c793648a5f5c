package progress.message.broker;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * A routing connection to another routing node, from its settings element,
 * named after the node: its type (ROUTE_TYPE: HTTP, else a connection to a
 * broker), its URL (CONNECTION_URLS), the credentials it connects with
 * (USER_NAME, USER_PASSWORD), whose password is also the node's secret for
 * the routing challenge, and the acceptor whose URL this broker's fault
 * tolerant peer gives the node (ROUTING_ACCEPTOR).
 */
public class RoutingConnectionInfo
{
    public static final int ROUTE_TYPE_SONIC = 0;
    public static final int ROUTE_TYPE_HTTP = 1;

    private final String m_nodeName;
    private final IAttributeSet m_attrs;

    public RoutingConnectionInfo(String nodeName, IAttributeSet attrs)
    {
        m_nodeName = nodeName;
        m_attrs = attrs;
    }

    public String getRoutingNodeName()
    {
        return m_nodeName;
    }

    public int getRouteType()
    {
        return "HTTP".equalsIgnoreCase((String) m_attrs.getAttribute("ROUTE_TYPE")) ? ROUTE_TYPE_HTTP : ROUTE_TYPE_SONIC;
    }

    public String getConnectionURLs()
    {
        return (String) m_attrs.getAttribute("CONNECTION_URLS");
    }

    public String getUsername()
    {
        return (String) m_attrs.getAttribute("USER_NAME");
    }

    public String getPassword()
    {
        return (String) m_attrs.getAttribute("USER_PASSWORD");
    }

    /** The name of an acceptor of the fault tolerant peer, or null. */
    public String getRoutingAcceptor()
    {
        return (String) m_attrs.getAttribute("ROUTING_ACCEPTOR");
    }
}
