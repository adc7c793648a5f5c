package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.PublishLimiterNotify;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConverter;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

/**
 * A remote broker, of another routing node. The one that the router
 * manager makes for the routing connection to a node is the outgoing side of
 * what ConvertToRouter answers at the node: it connects to the node's URL
 * as the node's user and sends BEGIN (this node, broker and back URL, the
 * node it means, the CN and the URL of this broker's fault tolerant peer);
 * the node answers true, its node, broker, user, a token and its own fault
 * tolerant peer's URL, or false and -6. It then sends CHALLENGE: the token
 * and a nonce encrypted with the node password, which the node decrypts
 * with its own and answers with the nonce's hash with the known secret,
 * encrypted so too. Then the messages of its pending queue go over the
 * connection, one at a time, each acknowledged before the next; the one
 * sent and not acknowledged when the connection drops is in doubt and goes
 * again, flagged so, and the node drops it if it has it. If the node cannot
 * be reached, the connect tries its fault tolerant peer's URL, and back.
 * The one that the router manager registers for a connection that a remote
 * broker opened here answers the ack exchange, and takes the messages that
 * come over that connection.
 */
public class RemoteBroker extends DebugObject implements IRemoteBroker
{
    /**
     * The properties of a routed message: the node that sent it, its
     * tracking number there, and, while it goes, that it is in doubt.
     */
    public static final String NODE_PROPERTY = "JMS_routingNode";
    public static final String TRACKING_PROPERTY = "JMS_routingTrackingNumber";
    static final String IN_DOUBT_PROPERTY = "JMS_routingInDoubt";

    /** What connect gives. */
    static final int CONNECTED = 0;
    static final int REFUSED = 1;
    static final int FAILED = 2;

    private static final int NONCE_LENGTH = 16;
    private static final int HASH_LENGTH = 20;

    private String m_nodeName;
    private String m_brokerName;
    private String m_url;
    private String m_ftPeerUrl;
    private String m_user;
    private String m_password;
    private long m_rcid = -1;
    private long m_token = 0;
    private String m_cn = null;

    private Connection m_connection = null;
    private volatile boolean m_connected = false;
    private boolean m_toFtPeer = false;
    // the message sent and not acknowledged
    private IMgram m_inDoubt = null;
    // whether the RemoteBrokerHelper has a connect task of it queued or under way, and a dispatch task queued
    boolean m_connectQueued = false;
    boolean m_dispatchQueued = false;

    /** For a remote broker of another kind, which makes its own connections. */
    protected RemoteBroker()
    {
    }

    /** The outgoing side, to the node of the routing connection rci. */
    RemoteBroker(RoutingConnectionInfo rci)
    {
        this(-1, rci.getConnectionURLs(), null, rci.getRoutingNodeName(), null, rci.getUsername(), rci.getPassword());
    }

    /**
     * @param rcid the client as which it connected here, or -1 for the
     *        outgoing side
     * @param url the URL of its broker
     * @param password the node password
     */
    RemoteBroker(long rcid, String url, String ftPeerUrl, String nodeName, String brokerName, String user, String password)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "RemoteBroker " + nodeName : null);
        m_rcid = rcid;
        m_url = url;
        m_ftPeerUrl = ftPeerUrl;
        m_nodeName = nodeName;
        m_brokerName = brokerName;
        m_user = user;
        m_password = password == null ? "" : password;
    }

    /** The name of its pending queue: its node's. */
    public String getPendingQueueName()
    {
        return m_nodeName;
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    public boolean isNeighbor()
    {
        return false;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public boolean isHttp()
    {
        return false;
    }

    /** It may be sent to while it is connected; it holds back no sender. */
    public boolean isOkToSend(PublishLimiterNotify notifyLimiter)
    {
        return m_connected;
    }

    /** It keeps no sent message but the one in doubt, which goes again. */
    public void expireSent()
    {
    }

    /**
     * The registered side prepares the ack exchange: the token that the
     * remote broker's challenge then brings back.
     *
     * @param cn the common name the remote broker gave, with which it knows this broker
     */
    public synchronized long brokerAckExchange(String cn)
    {
        m_cn = cn;
        m_token = ProgressSecureRandom.theSecureRandom().nextLong();
        return m_token;
    }

    public synchronized long getToken()
    {
        return m_token;
    }

    /**
     * Connects to its node and converts the connection into a routing
     * connection.
     *
     * @return CONNECTED; REFUSED if the node refused it or failed the
     *         challenge; FAILED if it could not be reached
     */
    int connect()
    {
        String url = m_toFtPeer && m_ftPeerUrl != null ? m_ftPeerUrl : m_url;
        Connection c = new Connection(Config.ROUTING_NODE_NAME + "::" + Config.BROKER_NAME, new Credentials(m_user, m_password), null)
        {
            protected void connDroppedIBHook()
            {
                dropped(this);
            }
        };
        c.setConnectTimeout(Config.BROKER_CONNECT_TIMEOUT);
        try
        {
            c.connect(url);
            Session session = c.getDefaultSession();
            boolean ftPeerUrls = c.getBrokerSessionVer() >= MgramConverter.SESSION_VERSION;
            Message begin = new Message(ConvertToRouter.GR_CONVERT_SUBJECT);
            begin.write(ConvertToRouter.BEGIN);
            begin.writeUTF(Config.ROUTING_NODE_NAME);
            begin.writeUTF(Config.BROKER_NAME);
            begin.writeUTF(backUrl());
            begin.writeUTF(m_nodeName);
            begin.writeUTF("");
            if (ftPeerUrls)
            {
                String peerUrl = ConvertToRouter.getInstance().getFtPeerReverseUrl(m_nodeName);
                begin.writeBoolean(peerUrl != null);
                if (peerUrl != null)
                    begin.writeUTF(peerUrl);
            }
            Message reply = session.request(new Envelope(begin), Config.BROKER_CONNECT_TIMEOUT);
            if (!reply.readBoolean())
                return refused(c, prMessageFormat.format(prAccessor.getString("ROUTING_REFUSED"), new Object[] {m_nodeName, url, reply.readInt()}));
            reply.readUTF();
            m_brokerName = reply.readUTF();
            reply.readUTF();
            long token = reply.readLong();
            if (ftPeerUrls && reply.readBoolean())
                m_ftPeerUrl = reply.readUTF();
            if (DEBUG)
                debug("BEGIN answered: broker " + m_brokerName + ", FT peer URL " + m_ftPeerUrl);

            byte[] nonce = new byte[NONCE_LENGTH];
            ProgressSecureRandom.theSecureRandom().nextBytes(nonce);
            Message challenge = new Message(ConvertToRouter.GR_CONVERT_SUBJECT);
            challenge.write(ConvertToRouter.CHALLENGE);
            challenge.writeLong(token);
            challenge.writeInt(NONCE_LENGTH);
            challenge.write(des(DES.ENCRYPT, m_password, nonce));
            Message answer = session.request(new Envelope(challenge), Config.BROKER_CONNECT_TIMEOUT);
            byte[] response = new byte[ConvertToRouter.PADDED_HASH_LENGTH];
            if (!answer.readBoolean() || answer.readInt() != response.length || answer.read(response) != response.length
                || !Arrays.equals(Arrays.copyOf(des(DES.DECRYPT, m_password, response), HASH_LENGTH), hash(nonce)))
                return refused(c, prMessageFormat.format(prAccessor.getString("CHALLENGE_FAILED"), new Object[] {m_nodeName, url}));
            synchronized (this)
            {
                m_connection = c;
                m_connected = true;
            }
            BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ROUTING_CONNECTED"), new Object[] {m_nodeName, m_brokerName, url}), 3);
            AgentRegistrar.getAgentRegistrar().getGSManager().reconcile(m_nodeName);
            return CONNECTED;
        }
        catch (EGeneralException | IOException e)
        {
            if (DEBUG)
                debug("cannot connect to " + url + ": " + e);
            c.disconnect(true);
            m_toFtPeer = !m_toFtPeer;
            return FAILED;
        }
    }

    private static int refused(Connection c, String msg)
    {
        BrokerComponent.logMessage(msg, 2);
        c.disconnect(true);
        return REFUSED;
    }

    /** The URL at which this broker takes connections: its first acceptor's. */
    private static String backUrl()
    {
        Acceptor primary = AcceptorHolder.getAcceptorHolder().getPrimaryAcceptor();
        if (primary == null)
            return "";
        return primary.getExternalURL() != null ? primary.getExternalURL() : primary.getURL();
    }

    /** DES of in, whose length is a multiple of 8, with the key made from password as ConvertToRouter makes it. */
    static byte[] des(int mode, String password, byte[] in)
    {
        byte[] key = new byte[8];
        System.arraycopy(new ProgressPasswordUser("", password).getTestPattern(), 6, key, 0, 8);
        DES des = new DES();
        des.init(mode, key);
        byte[] out = new byte[in.length];
        des.doFinal(in, 0, in.length, out, 0);
        return out;
    }

    private static byte[] hash(byte[] nonce)
    {
        SHA sha = new SHA();
        sha.add(nonce);
        sha.add(SecurityConfig.KNOWN_SECRET);
        return sha.digest();
    }

    /** Its routing connection c dropped: it reconnects, and what was in doubt goes again. */
    private void dropped(Connection c)
    {
        synchronized (this)
        {
            if (m_connection != c)
                return;
            m_connection = null;
            m_connected = false;
        }
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ROUTING_DROPPED"), new Object[] {m_nodeName}), 2);
        if (!Broker.isInShutdown())
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().scheduleInDoubtReconnect(this);
    }

    /**
     * Sends m, a message of its pending queue, and waits until the node
     * acknowledges it; until then m is in doubt. The store marks it as one
     * that may have been sent, so that after a restart here it goes again
     * in doubt.
     *
     * @exception ENotConnected if the connection is or goes down
     * @exception EGeneralException if the node refuses m
     */
    void send(IMgram m)
    {
        Connection c;
        synchronized (this)
        {
            c = m_connection;
            m_inDoubt = m;
        }
        if (c == null)
            throw new ENotConnected(m_nodeName);
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking >= 0 && !m.isSuccessor())
            AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().updateMsg(-1, tracking, tracking, m, true);
        Envelope envelope = new Envelope(m, null);
        Hashtable properties = envelope.getMessage().getProperties();
        properties.put(NODE_PROPERTY, Config.ROUTING_NODE_NAME);
        properties.put(TRACKING_PROPERTY, m.getGuarenteedTrackingNum());
        if (m.isSuccessor())
            properties.put(IN_DOUBT_PROPERTY, Boolean.TRUE);
        c.getDefaultSession().publish(envelope, 0, true);
    }

    /**
     * Publishes m over its routing connection, not guaranteed, on the task
     * dispatcher of the RemoteBrokerHelper after the tasks for it before, if
     * it is connected then; if not, has it connect.
     */
    public void publish(final Message m)
    {
        final RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc() == null ? null
            : AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        if (rbh == null)
            return;
        rbh.schedule(new DRATaskBase()
        {
            public Object getTargetObjectIdent()
            {
                return getPendingQueueName();
            }

            public void execute()
            {
                Connection c;
                synchronized (RemoteBroker.this)
                {
                    c = m_connection;
                }
                try
                {
                    if (c != null)
                        c.getDefaultSession().publish(m, 0, false);
                    else
                        rbh.scheduleConnect(RemoteBroker.this);
                }
                catch (EGeneralException e)
                {
                    // dropped meanwhile: it reconnects
                }
            }
        });
    }

    /** Whether m was still in doubt, as send left it; it is not any longer. */
    synchronized boolean clearInDoubt(IMgram m)
    {
        if (m_inDoubt != m)
            return false;
        m_inDoubt = null;
        return true;
    }

    /** The message in doubt, or null; it is not any longer. */
    synchronized IMgram takeInDoubt()
    {
        IMgram m = m_inDoubt;
        m_inDoubt = null;
        return m;
    }

    /**
     * Routes m, a message that came over the routing connection of the
     * client clientId, and notes it as the last one received from its node,
     * unless its queue is full and holds it back; if it is in doubt and that
     * last one, it came already and is dropped. (The store notes, as the
     * broker starts, a message that it stored and that was not noted:
     * BrokerDatabase.noteRoutedMsgs.)
     */
    public void receive(long clientId, IMgram m)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        Hashtable properties = m.getSidebandData().getProperties();
        Object tracking = properties.get(TRACKING_PROPERTY);
        if (properties.remove(IN_DOUBT_PROPERTY) != null && tracking instanceof Long
            && (Long) tracking == reg.getBrokerDatabase().getRoutedReceived(m_nodeName))
        {
            if (DEBUG)
                debug("dropped message " + tracking + ", which came already");
            callback(CallbackConstants.RemoteBroker_XONCE_MSG_RECEIVED, tracking);
            return;
        }
        reg.publish(clientId, m);
        if (tracking instanceof Long && !reg.getClient(clientId).getPublishLimiter().isHeld())
            reg.getQueueMsgSaver().saveRoutedReceived(m_nodeName, (Long) tracking);
    }

    /** Closes its routing connection, as the broker stops. */
    public void close()
    {
        Connection c;
        synchronized (this)
        {
            c = m_connection;
            m_connection = null;
            m_connected = false;
        }
        if (c != null)
            c.disconnect(true);
    }

    /** Reports the point code of CallbackConstants, with data, where the thread reports the points it passes. */
    static void callback(int code, Object data)
    {
        Thread t = Thread.currentThread();
        if (t instanceof DebugThread && ((DebugThread) t).CALLBACK)
            ((DebugThread) t).callback("RemoteBroker", code, data);
    }

    public String toString()
    {
        return "RemoteBroker " + m_nodeName + (m_rcid >= 0 ? " (client " + m_rcid + ")" : " at " + m_url);
    }
}
