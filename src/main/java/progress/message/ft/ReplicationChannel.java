package progress.message.ft;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.ReplicationConnDef;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentSender;
import progress.message.broker.Config;
import progress.message.broker.TCPAcceptor;
import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Listener;
import progress.message.zclient.Sender;

/**
 * A replication connection to the peer broker, as a replication
 * connection of the configuration defines it: this broker's address and the
 * peer's (the primary's or the backup's, by which this broker is), and a
 * weight; a channel of weight 0 neither connects nor listens for the
 * peer's connection. It listens on this broker's address, where the peer
 * connects as a client and converts its connection into the channel, and it
 * connects to the peer's address (ReplicationConnect), trying again each
 * CONNECT_RETRY_INTERVAL (the backup half as long again) until it or
 * another channel is connected. A connected channel reads with a
 * ReplicationListener and writes with a ReplicationSender, and pings the
 * peer each PING_INTERVAL. The channels are kept by name, for the changes
 * of their configuration.
 */
public class ReplicationChannel extends AgentConnection
{
    private static final LinkedHashMap<String, ReplicationChannel> s_channels = new LinkedHashMap<String, ReplicationChannel>();

    private final String m_name;
    private final ReplicationManager m_rm;
    private final ConnectionManager m_cm;
    private String m_primaryAddr;
    private final int m_primaryPort;
    private String m_backupAddr;
    private final int m_backupPort;
    private volatile int m_weight;
    private TCPAcceptor m_acceptor = null;
    private long m_socketId = -1;
    private ReplicationSessionContext m_sessionContext = null;
    private ReplicationSender m_sender = null;
    private ReplicationListener m_listener = null;
    private boolean m_activeConnect = false;
    private boolean m_connected = false;
    private volatile boolean m_shuttingDown = false;
    private DebugThread m_connectThread = null;

    ReplicationChannel(ReplicationConnDef def, ReplicationManager rm)
    {
        m_name = def.getName();
        m_rm = rm;
        m_cm = rm.getConnectionMgr();
        m_primaryAddr = def.getPrimaryAddr();
        m_primaryPort = def.getPrimaryPort();
        m_backupAddr = def.getBackupAddr();
        m_backupPort = def.getBackupPort();
        m_weight = def.getWeight();
        synchronized (s_channels)
        {
            s_channels.put(m_name, this);
        }
    }

    public String getName()
    {
        return m_name;
    }

    static ReplicationChannel getChannel(String name)
    {
        synchronized (s_channels)
        {
            return s_channels.get(name);
        }
    }

    /** How many channels there are. */
    static int getActiveChannelCount()
    {
        synchronized (s_channels)
        {
            return s_channels.size();
        }
    }

    /** Ends the channel of the given name: it neither listens nor connects any more; logged unless the broker stops. */
    public static void removeChannel(Object name)
    {
        ReplicationChannel channel;
        synchronized (s_channels)
        {
            channel = s_channels.remove(name);
        }
        if (channel == null)
            return;
        if (!channel.m_rm.isShuttingDown())
            log("REPLICATION_CHANNEL_DELETED", name, channel.getRemoteURL());
        channel.shutdown();
    }

    static void removeAllChannels()
    {
        ArrayList<String> names;
        synchronized (s_channels)
        {
            names = new ArrayList<String>(s_channels.keySet());
        }
        for (int i = 0; i < names.size(); i++)
            removeChannel(names.get(i));
    }

    /** The channel's weight: 0 ends its connection and keeps it from listening and connecting. */
    public static void setWeight(Object name, int weight)
    {
        ReplicationChannel channel = getChannel((String) name);
        if (channel == null)
            return;
        channel.m_weight = weight;
        log("REPLICATION_CHANNEL_WEIGHT", name, weight);
        channel.stopListening();
        if (weight == 0)
            channel.close();
        else
        {
            channel.listen();
            channel.startConnectThread();
        }
    }

    /**
     * The primary's address of the channel, or the backup's: this broker's
     * own, where it listens from now on, or the peer's, which it connects to
     * next.
     */
    public static void setAcceptorAddress(Object name, String addr, boolean primary)
    {
        ReplicationChannel channel = getChannel((String) name);
        if (channel == null)
            return;
        synchronized (channel)
        {
            if (primary)
                channel.m_primaryAddr = addr;
            else
                channel.m_backupAddr = addr;
        }
        log(primary ? "REPLICATION_CHANNEL_PRIMARY_ADDR" : "REPLICATION_CHANNEL_BACKUP_ADDR", name, addr);
        if (primary == Config.PRIMARY)
        {
            channel.stopListening();
            channel.listen();
        }
    }

    /** No effect here: the channels take the settings of their connection definitions alone. */
    static void setConnectionProperties(Hashtable properties)
    {
    }

    private static void log(String key, Object name, Object value)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString(key), new Object[] {name, value}), 3);
    }

    int getWeight()
    {
        return m_weight;
    }

    /** The URL of the peer's end of the channel. */
    synchronized String getRemoteURL()
    {
        return Config.PRIMARY ? "tcp://" + m_backupAddr + ":" + m_backupPort : "tcp://" + m_primaryAddr + ":" + m_primaryPort;
    }

    /** Listens on this broker's address and starts connecting to the peer's. */
    void open()
    {
        listen();
        startConnectThread();
    }

    private synchronized void listen()
    {
        if (m_shuttingDown || m_weight == 0)
            return;
        String url = Config.PRIMARY ? "tcp://" + m_primaryAddr + ":" + m_primaryPort : "tcp://" + m_backupAddr + ":" + m_backupPort;
        try
        {
            m_acceptor = new TCPAcceptor(m_name, url, null, false, null, null, new Properties());
            AcceptorHolder.getAcceptorHolder().startAcceptor(m_acceptor);
        }
        catch (IOException e)
        {
            BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ACCEPTOR_FAILED"), new Object[] {url}), e, 2);
        }
    }

    private synchronized void stopListening()
    {
        if (m_acceptor != null)
            m_acceptor.stopAcceptor();
        m_acceptor = null;
    }

    public boolean isShuttingDown()
    {
        return m_shuttingDown;
    }

    private void shutdown()
    {
        m_shuttingDown = true;
        DebugThread connectThread;
        synchronized (this)
        {
            connectThread = m_connectThread;
        }
        if (connectThread != null)
            connectThread.shutdown();
        stopListening();
        close();
    }

    /**
     * Starts trying to connect to the peer, unless it tries already; it
     * stops once a channel is connected.
     */
    synchronized void startConnectThread()
    {
        if (m_shuttingDown || m_connectThread != null && m_connectThread.isAlive())
            return;
        m_connectThread = new DebugThread("ReplicationConnect " + m_name)
        {
            public void threadMain() throws InterruptedException
            {
                while (!isShuttingDown() && !m_rm.isShuttingDown() && !m_cm.isConnected())
                {
                    if (m_weight > 0)
                        tryConnect();
                    if (!m_cm.isConnected())
                        Thread.sleep(Config.PRIMARY ? FailoverConfig.CONNECT_RETRY_INTERVAL : 3 * FailoverConfig.CONNECT_RETRY_INTERVAL / 2);
                }
            }
        };
        m_connectThread.setDaemon(true);
        m_connectThread.start();
    }

    private void tryConnect() throws InterruptedException
    {
        m_cm.setConnecting(true);
        try
        {
            new ReplicationConnect(this, m_cm).convert();
        }
        catch (EInterrupted e)
        {
            throw new InterruptedException();
        }
        catch (EGeneralException e)
        {
            // tried again later
        }
        finally
        {
            m_cm.setConnecting(false);
        }
    }

    /**
     * Takes socket, converted from a client connection to or from the peer:
     * the channel reads it with a new listener and writes it with a new
     * sender (startListener starts them).
     *
     * @param activeConnect whether this broker connected, and so opens the
     *        conversation on the channel
     * @return false if the channel is connected already, or ended
     */
    synchronized boolean connect(ISocket socket, long socketId, ReplicationSessionContext sc, boolean activeConnect)
    {
        if (m_shuttingDown || m_connected || m_cm.isConnected())
            return false;
        m_socket = socket;
        m_socketId = socketId;
        m_sessionContext = sc;
        m_activeConnect = activeConnect;
        try
        {
            m_sender = new ReplicationSender(this);
            m_listener = new ReplicationListener(this, m_rm);
        }
        catch (IOException e)
        {
            return false;
        }
        m_listener.setActiveConnect(activeConnect);
        m_listener.setClientSessionVer(sc.getPeerVersion());
        m_connected = true;
        m_cm.setConnection(this);
        return true;
    }

    /** Starts reading and writing the socket it took, and pinging the peer. */
    public synchronized void startListener()
    {
        m_sender.start();
        m_listener.start();
        ping(m_socketId);
        log("REPLICATION_CONNECTED", m_name, getRemoteURL());
    }

    /** Pings the peer over the socket socketId, and again after PING_INTERVAL, while the channel has it. */
    private synchronized void ping(final long socketId)
    {
        if (!m_connected || socketId != m_socketId)
            return;
        m_sender.send(MgramFactory.getMgramFactory().buildRequest(IMgram.PING, 0, 0));
        AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(new Runnable()
        {
            public void run()
            {
                ping(socketId);
            }
        }, FailoverConfig.PING_INTERVAL);
    }

    /**
     * The first convert mgram on the channel: on the side the peer connected
     * to, its request, which completes the connection (passiveConnected);
     * on the connecting side, the peer's answer.
     *
     * @exception EUnexpectedMgram if it is not of this channel's session
     */
    void handleConvert(IMgram m) throws EUnexpectedMgram, IOException
    {
        if (m.getRequestId() != m_sessionContext.getSessionId())
            throw new EUnexpectedMgram(m);
        if (m_activeConnect)
            return;
        try
        {
            m_cm.passiveConnected(this);
        }
        catch (InterruptedException e)
        {
            throw new InterruptedIOException();
        }
    }

    /**
     * The peer pinged: nothing to do beyond the answer (AgentListener), as
     * whatever the channel reads keeps its read timeout from expiring.
     */
    void handlePing(IMgram m)
    {
    }

    /**
     * Ends the connection over the socket socketId, if the channel still
     * has it: the manager waits for the peer's acknowledgements no longer
     * (whoever waits may hold what dropping the peer's registration needs),
     * the peer's registration goes, the sender stops and the socket closes.
     *
     * @return whether it did
     */
    boolean reset(long socketId)
    {
        synchronized (this)
        {
            if (!m_connected || socketId != m_socketId)
                return false;
            m_connected = false;
        }
        m_rm.peerGone();
        dropClients(true);
        m_sender.stopThread();
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // closed anyway
        }
        synchronized (m_cm)
        {
            if (m_cm.getConnection() == this)
                m_cm.setConnection(null);
        }
        log("REPLICATION_LOST", m_name, getRemoteURL());
        return true;
    }

    /**
     * Ends the channel's connection, if it has one, and the manager hears
     * that the peer is gone; the channel may connect again.
     */
    public void close()
    {
        long socketId;
        synchronized (this)
        {
            socketId = m_socketId;
        }
        if (reset(socketId) && !m_rm.isShuttingDown())
            m_rm.onDisconnect(this);
    }

    public void fatalError()
    {
        if (m_listener != null)
            m_listener.fatalError(null);
    }

    ReplicationSessionContext getSessionContext()
    {
        return m_sessionContext;
    }

    public synchronized long getSocketId()
    {
        return m_socketId;
    }

    public synchronized AgentListener getAgentListener()
    {
        return m_listener;
    }

    public synchronized AgentSender getAgentSender()
    {
        return m_sender;
    }

    public Listener getListener()
    {
        return getAgentListener();
    }

    public Sender getSender()
    {
        return getAgentSender();
    }

    public String toString()
    {
        return "ReplicationChannel " + m_name;
    }
}
