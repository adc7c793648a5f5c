package progress.message.broker.gs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.INeighbor;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.interbroker.Interbroker;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The global subscriptions of the broker. Its rules (GLOBAL_SUBSCRIPTIONS
 * of the settings) name, for a topic, the routing nodes that the
 * subscriptions to it go to: as the first subscription of this broker's
 * clients to a subject that a rule covers begins, each node of the rule
 * gets a subscribe request, and an unsubscribe as the last ends; the node's
 * broker then sends this one what is published there on that subject. The
 * list of them goes to a node as the routing connection to it comes up
 * (reconcile), and each PING_INTERVAL (ping). At the node it keeps the
 * client contexts of the remote brokers whose subscriptions it holds, and
 * the virtual clock of the last request applied to each of those.
 */
public class GSManager extends DebugObject
{
    static final long PING_INTERVAL = 60000;

    private final AgentRegistrar m_reg;
    private final GSPropagationRuleList m_rules;
    private final Label m_label = new Label();
    private final long m_epoch = System.currentTimeMillis();
    private long m_count = 0;
    private GSTransport m_transport = null;
    // the subjects of the local subscriptions
    private final HashMap<String, LocalSubscription> m_local = new HashMap<String, LocalSubscription>();
    // the client contexts of remote brokers: id -> {node, broker}
    private final HashMap<Long, String[]> m_remoteBrokers = new HashMap<Long, String[]>();
    // "id topic" -> the clock of the last request applied to that subscription
    private final HashMap<String, GSVirtualClock> m_applied = new HashMap<String, GSVirtualClock>();

    public GSManager(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "GSManager" : null);
        m_reg = reg;
        m_rules = new GSPropagationRuleList(reg);
    }

    /**
     * Binds and subscribes the GSA subjects on the admin connection, and
     * starts the pings; the requests of the subscriptions made before go
     * with the reconcile.
     */
    public void start() throws IOException
    {
        GSTransport transport = new GSTransport(m_reg);
        GSPropagationClient client = new GSPropagationClient(m_reg, this, transport);
        client.setupGSPropagationClientHandlers();
        client.start();
        synchronized (this)
        {
            m_transport = transport;
        }
        schedulePing();
    }

    private void schedulePing()
    {
        m_reg.getWatchDogThread().addRelativeTimer(new Runnable()
        {
            public void run()
            {
                if (Broker.isInShutdown())
                    return;
                for (Iterator<String> it = nodesOf(null).iterator(); it.hasNext(); )
                    sendList(it.next(), "globalPingSubscriptions");
                schedulePing();
            }
        }, PING_INTERVAL);
    }

    /** The names of the configured routing nodes. */
    public static Vector getAllRoutingNodes()
    {
        return AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingNodes();
    }

    /** The nodes as a rule's to-node list string. */
    public static String convertNodes(String[] nodes)
    {
        return String.join(",", nodes);
    }

    /** The label of the subscriptions of remote brokers. */
    public Label getLabel()
    {
        return m_label;
    }

    /** The nodes, but this one, of the rules that cover subject; of all rules for null. */
    private synchronized HashSet<String> nodesOf(String subject)
    {
        HashSet<String> nodes = new HashSet<String>();
        for (Enumeration e = m_rules.getRules().elements(); e.hasMoreElements(); )
        {
            IGSPropagationRule r = (IGSPropagationRule) e.nextElement();
            if (subject == null || Subject.matches(r.getTopic(), subject))
                nodes.addAll(r.getToNodeList());
        }
        nodes.remove(Config.ROUTING_NODE_NAME);
        return nodes;
    }

    /**
     * A subscription of a client of this broker to subject begins, or ends:
     * the nodes of the rules that cover it hear of the first and the last.
     */
    public synchronized void localSubscription(String subject, boolean begins)
    {
        if (subject.startsWith("$"))
            return;
        LocalSubscription ls = m_local.get(subject);
        if ((begins && ls != null && ls.m_count++ > 0) || (!begins && (ls == null || --ls.m_count > 0)))
            return;
        GSVirtualClock vc = new GSVirtualClock(m_epoch, ++m_count);
        if (begins)
            m_local.put(subject, new LocalSubscription(vc));
        else
            m_local.remove(subject);
        // before the start the rules' nodes may not be known yet: the reconcile sends it
        HashSet<String> nodes = m_transport == null ? new HashSet<String>() : nodesOf(subject);
        if (nodes.isEmpty())
            return;
        GSRequest req = new GSRequest(begins ? GSRequest.SUBSCRIBE : GSRequest.UNSUBSCRIBE, Config.ROUTING_NODE_NAME, Config.BROKER_NAME, "",
                                      subject, new String[0], vc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            req.serialize(new DataOutputStream(bytes));
        }
        catch (IOException e)
        {
            // not on a byte array
        }
        if (DEBUG)
            debug("sending " + req + " to " + nodes);
        for (Iterator<String> it = nodes.iterator(); it.hasNext(); )
            m_transport.send(it.next(), begins ? "globalSubscribe" : "globalUnsubscribe", bytes.toByteArray());
    }

    /** The routing connection to node came up: it gets the list of what goes to it. */
    public void reconcile(String node)
    {
        sendList(node, "globalReconcile");
    }

    /** Sends node, on $ISYS.GSA.name, the list of the local subscriptions that go to it. */
    private synchronized void sendList(String node, String name)
    {
        if (m_transport == null)
            return;
        HashMap<String, GSVirtualClock> topics = new HashMap<String, GSVirtualClock>();
        for (Iterator<Map.Entry<String, LocalSubscription>> it = m_local.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, LocalSubscription> e = it.next();
            if (nodesOf(e.getKey()).contains(node))
                topics.put(e.getKey(), e.getValue().m_clock);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeList(new DataOutputStream(bytes), Config.ROUTING_NODE_NAME, Config.BROKER_NAME, topics);
        m_transport.send(node, name, bytes.toByteArray());
    }

    /** Writes a reconcile list: the home node and broker, and each topic with its clock. */
    static void writeList(DataOutputStream out, String node, String broker, Map<String, GSVirtualClock> topics)
    {
        try
        {
            out.writeUTF(node);
            out.writeUTF(broker);
            out.writeInt(topics.size());
            for (Iterator<Map.Entry<String, GSVirtualClock>> it = topics.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<String, GSVirtualClock> e = it.next();
                out.writeUTF(e.getKey());
                e.getValue().serialize(out);
            }
        }
        catch (IOException e)
        {
            // not on a byte array
        }
    }

    /** Registers the client context of the broker homeBroker of the node homeNode, unless it is there. */
    public void createRemoteBrokerCC(String homeNode, String homeBroker)
    {
        long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(homeNode, homeBroker);
        synchronized (this)
        {
            m_remoteBrokers.put(id, new String[] {homeNode, homeBroker});
        }
        m_reg.connectRemoteBroker(id, homeNode);
    }

    /**
     * Notes vc as the clock of the last request applied to the subscription
     * of the remote broker's client context id to topic; null applies with
     * no clock.
     *
     * @exception EOldVirtualClockException if a later request was applied
     */
    public synchronized void applyClock(long id, String topic, GSVirtualClock vc)
    {
        if (vc == null)
            return;
        GSVirtualClock applied = m_applied.get(id + " " + topic);
        if (applied != null && vc.isOlderThan(applied))
            throw new EOldVirtualClockException(vc + " < " + applied);
        m_applied.put(id + " " + topic, vc);
    }

    /** A node reports that the request eventType of this broker on topic failed there. */
    public void onRequestFailure(int eventType, String remoteNode, String topic, GSVirtualClock virtualClock, int failureCode,
                                 String reportingBroker)
    {
        SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("GS_REQUEST_FAILED"),
                                                        new Object[] {eventType, topic, remoteNode, reportingBroker, failureCode}),
                                 SessionConfig.getLevelWarning());
    }

    /**
     * The neighbour n connected: it gets the subscriptions of remote brokers
     * held here ($ISYS.GSA.globalIBReconcile).
     */
    public void onNewConnection(INeighbor n, boolean b)
    {
        Message msg = new Message(GSTransport.PREFIX + "globalIBReconcile");
        msg.setBody(remoteSubscriptions());
        try
        {
            Interbroker.getInterbroker().getIBSession().publish(n.getID(), msg, 0, false);
        }
        catch (EGeneralException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /** The subscriptions of remote brokers held here: how many brokers, then a reconcile list for each. */
    synchronized byte[] remoteSubscriptions()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ArrayList<Long> ids = new ArrayList<Long>(m_remoteBrokers.keySet());
        try
        {
            out.writeInt(ids.size());
        }
        catch (IOException e)
        {
            // not on a byte array
        }
        for (int i = 0; i < ids.size(); i++)
        {
            HashMap<String, GSVirtualClock> topics = new HashMap<String, GSVirtualClock>();
            for (Iterator it = m_reg.getClient(ids.get(i)).getSubscriptions().keySet().iterator(); it.hasNext(); )
            {
                String topic = ((ISubject) it.next()).getSubjectString();
                GSVirtualClock vc = m_applied.get(ids.get(i) + " " + topic);
                topics.put(topic, vc == null ? new GSVirtualClock(0, 0) : vc);
            }
            String[] home = m_remoteBrokers.get(ids.get(i));
            writeList(out, home[0], home[1], topics);
        }
        return bytes.toByteArray();
    }

    /** The local subscriptions to a subject, and the clock of the subscribe request. */
    private static final class LocalSubscription
    {
        int m_count = 1;
        final GSVirtualClock m_clock;

        LocalSubscription(GSVirtualClock clock)
        {
            m_clock = clock;
        }
    }
}
