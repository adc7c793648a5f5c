package progress.message.broker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import com.bradetec.mf.common.IComponentContext;

/**
 * The broker's routing connections, by node name: the elements that its
 * setting ROUTING_CONNECTIONS names (RoutingConnectionInfo).
 */
public class RoutingConfiguration
{
    private final Hashtable<String, RoutingConnectionInfo> m_connections = new Hashtable<String, RoutingConnectionInfo>();

    public RoutingConfiguration(IComponentContext context)
    {
        String names = (String) context.getConfiguration(false).getAttributes().getAttribute("ROUTING_CONNECTIONS");
        if (names == null || names.trim().length() == 0)
            return;
        String[] nodes = names.trim().split("\\s*,\\s*");
        for (int i = 0; i < nodes.length; i++)
            m_connections.put(nodes[i], new RoutingConnectionInfo(nodes[i], context.getConfiguration(nodes[i], false).getAttributes()));
    }

    /** The routing connection to the node, or null. */
    public RoutingConnectionInfo getRoutingConnection(String nodeName)
    {
        return m_connections.get(nodeName);
    }

    /** The names of the nodes of the routing connections. */
    public Vector getRoutingNodes()
    {
        return new Vector(m_connections.keySet());
    }

    /** The routing connection of HTTP type whose URL begins url, or null. */
    RoutingConnectionInfo getHttpRoutingConnection(String url)
    {
        for (Iterator<RoutingConnectionInfo> it = m_connections.values().iterator(); it.hasNext(); )
        {
            RoutingConnectionInfo rci = it.next();
            if (rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_HTTP && rci.getConnectionURLs() != null
                && url.startsWith(rci.getConnectionURLs()))
                return rci;
        }
        return null;
    }
}
