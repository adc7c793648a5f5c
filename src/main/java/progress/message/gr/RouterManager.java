package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Keeps the remote brokers that messages are routed to, one for each node
 * that a routing connection (ROUTING_CONNECTIONS) names, made as the first
 * message for that node comes: one of HTTP type, or one that connects to the
 * node's broker; and the remote brokers that connected to this one, by the
 * client id of their connection, as ConvertToRouter registers them; it
 * answers their conversion requests on the admin connection.
 */
public final class RouterManager
{
    // the remote brokers that connected here, by client id
    private final Hashtable<Long, RemoteBroker> m_remoteBrokers = new Hashtable<Long, RemoteBroker>();
    // the remote brokers this broker routes to, by node
    private final Hashtable<String, RemoteBroker> m_nodes = new Hashtable<String, RemoteBroker>();
    private final HashSet<Long> m_connecting = new HashSet<Long>();
    private final RouteForwarder m_routeForwarder = new RouteForwarder();

    public RouteForwarder getRouteForwarder()
    {
        return m_routeForwarder;
    }

    /**
     * Binds ConvertToRouter to its subject on the handler of the broker's
     * admin connection, whose session subscribes to it.
     */
    public void start(AgentRegistrar reg, MessageHandler handler, Session session)
    {
        handler.bind(ConvertToRouter.GR_CONVERT_SUBJECT, new ConvertToRouter(reg, this));
        session.submitJMSSubscription(new Subject(ConvertToRouter.GR_CONVERT_SUBJECT), new Label(), null, false, false, 4, false);
    }

    /** The remote brokers this broker routes to (RemoteBroker). */
    public Enumeration getAllRemoteBrokers()
    {
        return m_nodes.elements();
    }

    /** The remote broker of the node nodeName, or null if no routing connection names it. */
    public synchronized IRemoteBroker getRemoteBroker(String nodeName)
    {
        RemoteBroker rb = m_nodes.get(nodeName);
        RoutingConnectionInfo rci = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(nodeName);
        if (rb == null && rci != null)
        {
            rb = rci.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_HTTP ? new HttpRemoteBroker(rci) : new RemoteBroker(rci);
            m_nodes.put(nodeName, rb);
        }
        return rb;
    }

    /** The remote broker that connected as the client rcid, or null. */
    public IRemoteBroker getRemoteBroker(long rcid)
    {
        return m_remoteBrokers.get(rcid);
    }

    /**
     * The id of the client context that holds the global subscriptions of
     * the broker broker of the node node here.
     */
    public long getRemoteBrokerGSClientID(String node, String broker)
    {
        return AddrUtil.stringToClientId(node + "::" + broker, "$GS");
    }

    /**
     * Registers the remote broker of the node node that connected as the
     * client rcid.
     *
     * @param backUrl the URL at which it takes connections
     * @param ftPeerUrl the URL of its fault tolerant peer, or null
     * @param user the user this broker connects to it as, and pwd the node's password
     */
    public RemoteBroker register(long rcid, String backUrl, String ftPeerUrl, String node, String broker, String user, String pwd)
    {
        RemoteBroker rb = new RemoteBroker(rcid, backUrl, ftPeerUrl, node, broker, user, pwd);
        m_remoteBrokers.put(rcid, rb);
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ROUTING_ACCEPTED"), new Object[] {node, broker, backUrl}), 3);
        return rb;
    }

    /**
     * Notes that the client rcid converts its connection.
     *
     * @exception EAlreadyConnecting if it does so already
     */
    public synchronized void addConnectingBroker(long rcid)
    {
        if (!m_connecting.add(rcid))
            throw new EAlreadyConnecting(String.valueOf(rcid));
    }

    /** Forgets the remote broker that connected as the client rcid, as its connection closes. */
    public synchronized void removeRemoteBroker(long rcid)
    {
        m_connecting.remove(rcid);
        m_remoteBrokers.remove(rcid);
    }

    /**
     * Whether the user may route as the node node: whether an access control
     * entry of the node grants it to him or to a group of his, and none
     * denies it.
     */
    public boolean checkNodePermission(String user, String node)
    {
        boolean granted = false;
        ArrayList acls = new ArrayList(Broker.getBroker().getSecurityCache().getRoutingUserACLs(node));
        for (int i = 0; i < acls.size(); i++)
        {
            RoutingUserAclEntry acl = (RoutingUserAclEntry) acls.get(i);
            ProgressPrincipal p = acl.getPrincipal();
            if (!p.getName().equals(user) && !(p instanceof ProgressGroup && ((ProgressGroup) p).isMember(user)))
                continue;
            if (!acl.getPermission())
                return false;
            granted = true;
        }
        return granted;
    }

    /** The user this broker connects to the node as, that of its routing connection; empty if there is none. */
    public String getUserIDForNode(String node)
    {
        RoutingConnectionInfo rci = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(node);
        return rci == null || rci.getUsername() == null ? "" : rci.getUsername();
    }

    /**
     * The user this broker connects to the node as: the common name of its
     * certificate if it connects by one (cn), else that of its routing
     * connection.
     */
    public String getUserIDForNode(String node, String cn)
    {
        return cn != null && cn.length() > 0 ? cn : getUserIDForNode(node);
    }

    /** The node's password: that of the routing connection to it, empty if there is none. */
    public String getPasswordForNode(String node)
    {
        RoutingConnectionInfo rci = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection(node);
        return rci == null || rci.getPassword() == null ? "" : rci.getPassword();
    }

    /**
     * The connection of irb dropped: what it sent and what was not
     * acknowledged goes back to its pending queue, in doubt, to go again
     * once it connected again; the node drops it if it has it.
     */
    public void handleInDoubtReconnect(IRemoteBroker irb) throws InterruptedException
    {
        RemoteBroker rb = (RemoteBroker) irb;
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        rbh.restoreInDoubt(rb);
        RemoteBroker.callback(CallbackConstants.RemoteBroker_INDOUBT_RECONNECT, rb);
        rbh.scheduleConnect(rb);
    }

    /** Forgets the remote brokers, and closes their connections, as the broker stops. */
    public synchronized void shutdown()
    {
        for (Iterator<RemoteBroker> it = m_nodes.values().iterator(); it.hasNext(); )
            it.next().close();
        m_nodes.clear();
        m_remoteBrokers.clear();
        m_connecting.clear();
    }
}
