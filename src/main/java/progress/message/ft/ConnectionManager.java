package progress.message.ft;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashSet;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.Session;
import progress.message.zclient.Version;

/**
 * The connection of the replication to the peer broker. A channel connects
 * as a client of the peer (ReplicationConnect) and sends the convert
 * request, which this manager answers on the peer's side (handleMessage)
 * with a token; with the token the client connection becomes a channel on
 * both sides (convert). Each side tells the other, in the request and its
 * answer, whether it is active, the replication state it was last in,
 * whether clients connected to it while it was alone and how many, and how
 * many replicated mgrams wait for acknowledgement; from that both settle
 * the roles alike (isLocalFavoured). Once the channel is up,
 * acknowledgements go to the ReplicationManager, events to the
 * demultiplexer and the operations of the sync to the DynamicSyncManager. One channel at a time carries the
 * replication; a broker refuses the peer's convert while it converts a
 * connection of its own, and the backup tries less often, so that both do
 * not refuse each other again.
 */
public class ConnectionManager extends DebugObject implements IMessageHandler
{
    /** The id the peer broker is registered under: one the registrar never gives out. */
    private static final long REMOTE_ID = Long.MAX_VALUE;

    private final ReplicationManager m_rm;
    private ReplicationChannel m_channel = null;
    private boolean m_connecting = false;
    private final HashSet<Long> m_tokens = new HashSet<Long>();
    private int m_converts = 0;
    private boolean m_peerActive = false;
    private int m_peerRecoveredState;
    private boolean m_peerHasClients;
    private long m_peerConnectionCount;
    private long m_peerMetricsDifference;

    ConnectionManager(ReplicationManager rm)
    {
        super("ConnectionManager");
        m_rm = rm;
    }

    ReplicationManager getReplicationManager()
    {
        return m_rm;
    }

    /** This broker, as its connects name it. */
    String getConnectID()
    {
        return Config.BROKER_NAME + (Config.PRIMARY ? " (primary)" : " (backup)");
    }

    long getRemoteID()
    {
        return REMOTE_ID;
    }

    /** The channel that carries the replication, or null. */
    synchronized ReplicationChannel getConnection()
    {
        return m_channel;
    }

    synchronized boolean isConnected()
    {
        return m_channel != null;
    }

    /** A channel took a socket (channel), or dropped its one (null). */
    synchronized void setConnection(ReplicationChannel channel)
    {
        m_channel = channel;
    }

    /** Whether a channel of this broker is converting a connection to the peer. */
    synchronized void setConnecting(boolean connecting)
    {
        m_connecting = connecting;
    }

    synchronized boolean isPeerActive()
    {
        return m_peerActive;
    }

    synchronized long getPeerConnectionCount()
    {
        return m_peerConnectionCount;
    }

    /**
     * Whether this broker is to be ACTIVE, from what both told in the
     * convert: the one active, if one is; of two active, the one whose
     * clients connected while it was alone, then the one with more such
     * connections; of two waiting, the one active last, as their recovered
     * states tell (STANDALONE, active alone, before ACTIVE with a standby);
     * else the primary.
     */
    boolean isLocalFavoured()
    {
        boolean localActive = m_rm.isLocalActive();
        boolean localHasClients = m_rm.hasReceivedConnections();
        long localCount = m_rm.getStandaloneConnectionCount();
        int localState = m_rm.getRecoveredState();
        synchronized (this)
        {
            if (localActive != m_peerActive)
                return localActive;
            int order = localActive ? Boolean.compare(localHasClients, m_peerHasClients) : 0;
            if (order == 0)
                order = localActive ? Long.compare(localCount, m_peerConnectionCount)
                                    : Integer.compare(activeRank(localState), activeRank(m_peerRecoveredState));
            return order == 0 ? Config.PRIMARY : order > 0;
        }
    }

    /** 2 for a broker last active alone, 1 for one last active with a standby, else 0. */
    private static int activeRank(int recoveredState)
    {
        return recoveredState == ReplicationState.STANDALONE ? 2 : recoveredState == ReplicationState.ACTIVE ? 1 : 0;
    }

    /** The peer's application id, from the number it gave its answer. */
    String setRemoteAppID(int id)
    {
        return FailoverConfig.addPrefix(String.valueOf(id));
    }

    /** What the peer told of itself in the convert. */
    synchronized void setRemoteBrokerState(boolean isPeerActive, int peerRecoveredState, boolean peerHasClientConnected,
                                           long peerConnectionCount, long peerFailoverMetricsDifference)
    {
        m_peerActive = isPeerActive;
        m_peerRecoveredState = peerRecoveredState;
        m_peerHasClients = peerHasClientConnected;
        m_peerConnectionCount = peerConnectionCount;
        m_peerMetricsDifference = peerFailoverMetricsDifference;
        if (DEBUG)
            debug("peer active " + isPeerActive + ", state " + ReplicationState.getReplicationStateString(peerRecoveredState)
                  + ", had clients " + peerHasClientConnected + ", " + peerConnectionCount + " alone, "
                  + peerFailoverMetricsDifference + " unacknowledged");
    }

    /**
     * Checks that the replication can go between this broker and the peer:
     * same session version, and a standby of the active's product version or
     * a later one.
     *
     * @exception EBrokerVersionMismatch if it cannot
     */
    void validateDirectionOfReplication(byte peerSessionVer, VersionData peerVersion)
    {
        VersionData local = new VersionData(Version.getMajorVersion(), Version.getMinorVersion(), Version.getPointVersion());
        boolean localActive = isLocalFavoured();
        if (peerSessionVer != MgramConverter.SESSION_VERSION || peerVersion != null
            && (localActive ? peerVersion.compareTo(local) < 0 : peerVersion.compareTo(local) > 0))
            throw new EBrokerVersionMismatch(Config.BROKER_NAME + " " + local + ", peer " + peerVersion);
    }

    byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer)
    {
        return (byte) Math.min(defaultSessionVer, serverSessionVer);
    }

    IMgram buildInitConvertRequest(int channel, long token)
    {
        return buildConvert(channel, token, 0);
    }

    IMgram buildFinalConvertRequest(int channel, long token)
    {
        return buildConvert(channel, token, 0);
    }

    IMgram buildNewChannelRequest(int channel, long sessionId, long socketId)
    {
        return buildConvert(channel, sessionId, socketId);
    }

    private static IMgram buildConvert(int channel, long token, long socketId)
    {
        return MgramFactory.getMgramFactory().buildRequest(IMgram.FT_CONVERT, channel, token, new Object[] {socketId});
    }

    /**
     * The peer's convert request, over its client connection to a channel of
     * this broker: answered with a token, what this broker is, and the
     * counts; refused (an answer without a token) while a channel is
     * connected, or while this broker converts a connection of its own.
     */
    public void handleMessage(Session s, Envelope request)
    {
        Message reply = new Message();
        try
        {
            Message msg = request.getMessage();
            msg.readByte();
            boolean peerActive = msg.readBoolean();
            int peerState = msg.readInt();
            boolean peerHasClients = msg.readBoolean();
            long peerCount = msg.readLong();
            long peerDifference = msg.readLong();
            long token = 0;
            int convert;
            synchronized (this)
            {
                if (m_channel == null && !m_connecting)
                {
                    token = ProgressSecureRandom.theSecureRandom().nextLong();
                    m_tokens.add(token);
                    m_converts++;
                    setRemoteBrokerState(peerActive, peerState, peerHasClients, peerCount, peerDifference);
                }
                convert = m_converts;
            }
            if (token != 0)
            {
                boolean localActive = m_rm.isAssertingActive() || BrokerStateManager.getBrokerStateManager().isActive();
                m_rm.setLocalBrokerRole(localActive);
                reply.writeLong(token);
                reply.writeInt(convert);
                reply.writeBoolean(localActive);
                reply.writeInt(m_rm.getRecoveredState());
                reply.writeBoolean(m_rm.hasReceivedConnections());
                reply.writeLong(m_rm.getStandaloneConnectionCount());
                reply.writeLong(m_rm.getFailoverMetricsDifference());
            }
            s.reply(reply, request);
        }
        catch (IOException | EGeneralException e)
        {
            if (DEBUG)
                debug("convert request not answered: " + e);
        }
    }

    /**
     * The peer's request, with its token, to convert its client connection
     * agent into a replication channel: the channel whose acceptor took the
     * connection goes on with its socket, which the connection lets go of
     * once it answered. Refused, the connection closes.
     */
    public void convert(AgentConnection agent, IMgram request)
    {
        ReplicationChannel channel = ReplicationChannel.getChannel(agent.getAcceptorName());
        boolean taken;
        synchronized (this)
        {
            taken = m_tokens.remove(request.getRequestId()) && m_channel == null && channel != null && channel.getWeight() > 0;
        }
        if (!taken)
        {
            agent.close();
            return;
        }
        agent.handOver();
        agent.getAgentSender().sendThrough(MgramFactory.getMgramFactory().buildResult(request, 0));
        ClientSecurityContext csc = new ClientSecurityContext(Config.BROKER_NAME, setRemoteAppID(m_converts));
        ReplicationSessionContext sc = new ReplicationSessionContext(request.getRequestId(), MgramConverter.SESSION_VERSION, csc, null);
        if (channel.connect(agent.getSocket(), agent.getSocketId(), sc, false))
            channel.startListener();
        else
        {
            try
            {
                agent.getSocket().close();
            }
            catch (IOException e)
            {
                // closed anyway
            }
        }
        agent.getAgentListener().shutdown();
    }

    /**
     * The channel took the peer's connection, its reads and writes started
     * (passive side): the peer is registered, gets its answer, and the roles
     * are settled.
     */
    void passiveConnected(ReplicationChannel channel) throws IOException, InterruptedException
    {
        AgentRegistrar.getAgentRegistrar().connect(REMOTE_ID, channel, false);
        channel.getAgentSender().send(buildConvert(0, channel.getSessionContext().getSessionId(), channel.getSocketId()));
        activate();
        m_rm.onConnected();
    }

    /**
     * The channel is live: a peer silent past the failure detection timeout
     * is taken for lost, and the roles are settled.
     */
    void activate() throws IOException, InterruptedException
    {
        ReplicationChannel channel = getConnection();
        if (channel != null)
            channel.getSocket().setSoTimeout(FailoverConfig.FAILURE_DETECTION_TIMEOUT);
        m_rm.settleRoles();
    }

    /** The channel is up on the connecting side. */
    void postConnect()
    {
        m_rm.onConnected();
    }

    void rcvdReplicationAck(IMgram m)
    {
        m_rm.ackReceived(m.getDeliveryId());
    }

    /** An event or an operation of the replication, on the standby. */
    void rcvdReplicationMgram(IMgram m)
    {
        try
        {
            if (m.getType() == IMgram.STATE_EVENT)
                m_rm.getReplicationDemultiplexer().onStateEvent(m);
            else if (m.getType() == IMgram.OPERATION && m.getOperationHandle().getOperationType() == FTMgramFactory.FT_OPERATION)
                m_rm.onOperation(m);
            else if (DEBUG)
                debug("not replicated here: " + m);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** A request of the replication: the standby's for the sync. */
    void rcvdReplicationRequest(IMgram m)
    {
        try
        {
            DataInput in = m.getPayloadInputStreamHandle();
            if (in.readLong() == FTMgramFactory.SYNC_REQUEST)
                m_rm.syncRequested();
        }
        catch (IOException e)
        {
            if (DEBUG)
                debug("bad replication request: " + e);
        }
    }

    public String toString()
    {
        return "ConnectionManager " + getConnectID();
    }
}
