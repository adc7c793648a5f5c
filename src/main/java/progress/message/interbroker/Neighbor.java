package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.PublishLimiterNotify;
import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Another broker of the collective, a client of this broker under the id of
 * its name with the application id Broker. Of two neighbors, the one whose
 * name sorts first connects the two (CollectiveConnect), as a task of the
 * routing engine (RemoteBrokerHelper.handleNeighbor): to the other's URL,
 * then to its backup's, by turns, until one takes it, and again once the
 * connection drops. Each tells the other the subjects its own clients
 * subscribe to, and subscribes for the other to those it was told.
 */
final class Neighbor extends DebugObject implements INeighbor
{
    private final String m_name;
    private final long m_id;
    private volatile FTPairPeerInfoHolder m_info;
    private long m_token = 0;
    private volatile InterbrokerConnection m_connection = null;
    private volatile boolean m_removed = false;
    // the delivery id of the last guaranteed message received from it
    private long m_lastReceived = 0;
    // the subjects it was told last; its subscriptions here, by subject
    private String m_sentSubjects = null;
    private final Map<String, Long> m_subscriptions = new HashMap<String, Long>();

    Neighbor(String name, FTPairPeerInfoHolder info)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "Neighbor " + name : null);
        m_name = name;
        m_id = AddrUtil.stringToClientId(name, "Broker");
        m_info = info;
    }

    String getName()
    {
        return m_name;
    }

    public long getID()
    {
        return m_id;
    }

    void setInfo(FTPairPeerInfoHolder info)
    {
        m_info = info;
    }

    /** A new token for a convert of the neighbor's. */
    synchronized long newToken()
    {
        m_token = ProgressSecureRandom.theSecureRandom().nextLong();
        return m_token;
    }

    synchronized void setToken(long token)
    {
        m_token = token;
    }

    synchronized long getToken()
    {
        return m_token;
    }

    /** Whether this broker connects to it, not it to this broker. */
    boolean connects()
    {
        return Config.BROKER_NAME.compareTo(m_name) < 0;
    }

    byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer)
    {
        return (byte) Math.min(defaultSessionVer, serverSessionVer);
    }

    public String getPendingQueueName()
    {
        return Config.ROUTING_NODE_NAME + "$" + m_name;
    }

    public boolean isNeighbor()
    {
        return true;
    }

    public boolean isConnected()
    {
        return m_connection != null;
    }

    public IClientContext getClient()
    {
        try
        {
            return isConnected() ? AgentRegistrar.getAgentRegistrar().getClient(m_id) : null;
        }
        catch (EClientNotRegistered e)
        {
            return null;
        }
    }

    public boolean isHttp()
    {
        return false;
    }

    public boolean isOkToSend(PublishLimiterNotify notifyLimiter)
    {
        return isConnected();
    }

    /** Nothing is kept of what was sent to it: the registrar keeps it (its client context). */
    public void expireSent()
    {
    }

    /**
     * Connects to it, at its URL or its backup's, unless it is connected, it
     * left the collective, or it connects to this broker.
     *
     * @return false if it is to be tried again
     */
    public boolean connect(boolean backup) throws InterruptedException
    {
        FTPairPeerInfoHolder info = m_info;
        String url = backup && info.getBackupURL() != null ? info.getBackupURL() : info.getURL();
        if (isConnected() || m_removed || !connects() || url == null)
            return true;
        try
        {
            return new CollectiveConnect(this).convertToCollective(url, Config.CLUSTER_CONNECT_TIMEOUT, false);
        }
        catch (EGeneralException e)
        {
            if (DEBUG)
                debug("cannot connect to " + url + ": " + e);
            return false;
        }
    }

    /** Has it connected by the routing engine. */
    void scheduleConnect()
    {
        if (AgentRegistrar.getAgentRegistrar().getQueueProc() != null)
            AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().connectNeighbor(this);
    }

    /** con is its connection from now on: it has no subscriptions here yet, and is told the subjects anew. */
    synchronized void connected(InterbrokerConnection con)
    {
        m_connection = con;
        m_sentSubjects = null;
        m_subscriptions.clear();
    }

    /** Its connection con closed: unless it went meanwhile, it is reconnected. */
    void dropped(InterbrokerConnection con)
    {
        synchronized (this)
        {
            if (m_connection != con)
                return;
            m_connection = null;
        }
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("NEIGHBOR_LOST"), new Object[] {m_name}), 2);
        if (connects() && !m_removed && !Broker.isInShutdown())
            scheduleConnect();
    }

    /** It moved: its connection closes, and it is connected where it is now. */
    void reconnect()
    {
        InterbrokerConnection con = m_connection;
        if (con != null)
            con.close();
        else
            scheduleConnect();
    }

    /** It left the collective: its connection closes. */
    void close()
    {
        m_removed = true;
        InterbrokerConnection con = m_connection;
        if (con != null)
            con.close();
    }

    /** Tells it subjects, those this broker's clients subscribe to, if they changed since it was told last. */
    void sendSubjects(String[] subjects)
    {
        String list = String.join("\n", subjects);
        synchronized (this)
        {
            if (list.equals(m_sentSubjects))
                return;
            m_sentSubjects = list;
        }
        Message msg = new Message(InterbrokerConfig.addPrefix("SUBSCRIPTIONS"));
        try
        {
            msg.writeUTF(list);
            Interbroker.getInterbroker().getIBSession().publish(m_id, msg, 0, false);
        }
        catch (IOException | EGeneralException e)
        {
            if (DEBUG)
                debug("subjects not sent: " + e);
        }
    }

    /** It told the subjects its clients subscribe to, list: it is subscribed here to those, and to no others. */
    synchronized void subscribe(AgentRegistrar reg, String list)
    {
        HashSet<String> subjects = new HashSet<String>(Arrays.asList(list.split("\n")));
        subjects.remove("");
        for (Iterator<Map.Entry<String, Long>> it = m_subscriptions.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<String, Long> e = it.next();
            if (!subjects.remove(e.getKey()))
            {
                reg.unsubscribe(e.getValue());
                it.remove();
            }
        }
        for (String subject : subjects)
            m_subscriptions.put(subject, reg.subscribe(m_id, subject, null, false, 0, ""));
    }

    /** Whether m, from it, is new: one sent again whose id is not above the last received came already. */
    synchronized boolean received(IMgram m)
    {
        if (!m.isGuarenteed())
            return true;
        if (m.isSuccessor() && m.getDeliveryId() <= m_lastReceived)
            return false;
        m_lastReceived = Math.max(m_lastReceived, m.getDeliveryId());
        return true;
    }

    synchronized long getLastReceived()
    {
        return m_lastReceived;
    }

    /** It told the id of the last guaranteed message it received from this broker: none, as it started again, and it numbers anew. */
    synchronized void exchanged(long peerLastReceived)
    {
        if (peerLastReceived == 0)
            m_lastReceived = 0;
    }

    /** Sends m over its connection. */
    void send(IMgram m)
    {
        InterbrokerConnection con = m_connection;
        if (con == null)
            throw new ENotConnected(m_name);
        con.getAgentSender().send(m);
    }

    public String toString()
    {
        return "Neighbor " + m_name + " at " + m_info;
    }
}
