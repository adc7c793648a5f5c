package progress.message.ft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.ReplicationChannelChangeHandler;
import com.bradetec.mq.components.ReplicationConnDef;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.IStateController;
import progress.message.broker.RecoveryMgr;
import progress.message.broker.prAccessor;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IStateEvent;

/**
 * The controller of the replication between this broker and its peer, the
 * other broker of a replicated pair: the moves from WAITING, and among
 * ACTIVE, STANDBY and their SYNC states. Once a connection to the peer is up
 * it settles the roles from what both sides said in the convert (a peer
 * already active makes this broker sync and stand by; with neither active,
 * the one active last is, as the replication state kept in DATA_DIR tells;
 * of two active, one steps down: ConnectionManager.isLocalFavoured). The
 * standby asks for the sync; the active sends its state
 * (DynamicSyncManager), and from then on each event it logs, with a
 * tracking number the standby acknowledges if the active waits for that.
 * On a lost peer a standby redoes the events it has, then becomes ACTIVE; an
 * active goes on alone.
 */
public class ReplicationManager extends DebugObject implements IStateController
{
    private final AgentRegistrar m_reg = AgentRegistrar.getAgentRegistrar();
    private final BrokerStateManager m_bsm = BrokerStateManager.getBrokerStateManager();
    private final ConnectionManager m_connMgr;
    private final ReplicationDemultiplexer m_demux;
    private final TxnFileReplicationMgr m_txnFileReplMgr;
    private DynamicSyncManager m_dsm = null;
    private StandbyDBQMsgs m_dbQMsgs = null;
    private DebugThread m_reader = null;
    private boolean m_channelsStarted = false;
    private boolean m_standby = false;
    private boolean m_localActive = false;
    // a move of the broker's state that waits for the change under way, or -1
    private int m_pendingState = -1;
    private volatile boolean m_shuttingDown = false;
    private volatile boolean m_assertingActive = false;
    // the replication state it was last in, kept in DATA_DIR for the next start
    private final File m_stateFile = new File(Config.DATA_DIR, "replication.state");
    private int m_recoveredState = ReplicationState.WAITING;
    // the clients that connected while it replicated to no standby, since it
    // was last connected to the peer (under m_unacked); and as the last
    // convert told them
    private boolean m_receivedConnections = false;
    private long m_standaloneConnectionCount = 0;
    private boolean m_toldReceivedConnections = false;
    private long m_toldConnectionCount = 0;

    // the replication to the standby: on while the standby takes it
    private volatile boolean m_replicating = false;
    private long m_nextTracking = 1;
    private final HashSet<Long> m_unacked = new HashSet<Long>();

    public ReplicationManager() throws IOException
    {
        super("ReplicationManager");
        if (m_stateFile.exists())
            m_recoveredState = Integer.parseInt(new String(Files.readAllBytes(m_stateFile.toPath())).trim());
        m_connMgr = new ConnectionManager(this);
        m_demux = new ReplicationDemultiplexer(this);
        m_txnFileReplMgr = new TxnFileReplicationMgr();
        new File(Config.TXN_FILE_PATH).mkdirs();
        int[][] moves = {{BrokerStatus.WAITING, BrokerStatus.ACTIVE}, {BrokerStatus.WAITING, BrokerStatus.STANDBY_SYNC},
                         {BrokerStatus.STANDBY_SYNC, BrokerStatus.STANDBY}, {BrokerStatus.STANDBY_SYNC, BrokerStatus.WAITING},
                         {BrokerStatus.STANDBY, BrokerStatus.ACTIVE}, {BrokerStatus.ACTIVE, BrokerStatus.ACTIVE_SYNC},
                         {BrokerStatus.ACTIVE, BrokerStatus.STANDBY_SYNC},
                         {BrokerStatus.ACTIVE_SYNC, BrokerStatus.ACTIVE}};
        for (int i = 0; i < moves.length; i++)
            m_bsm.registerController(this, moves[i][0], moves[i][1]);
    }

    public ConnectionManager getConnectionMgr()
    {
        return m_connMgr;
    }

    public ReplicationDemultiplexer getReplicationDemultiplexer()
    {
        return m_demux;
    }

    TxnFileReplicationMgr getTxnFileReplicationMgr()
    {
        return m_txnFileReplMgr;
    }

    public boolean isShuttingDown()
    {
        return m_shuttingDown;
    }

    int getBrokerState()
    {
        return m_bsm.getState();
    }

    /**
     * The replication state it was last in, as the convert tells the peer:
     * ACTIVE with a standby, STANDALONE if active alone, STANDBY_SYNC or
     * STANDBY; WAITING if it never was in one.
     */
    synchronized int getRecoveredState()
    {
        return m_recoveredState;
    }

    /** Keeps state as the replication state it was last in. */
    private synchronized void record(int state)
    {
        m_recoveredState = state;
        try
        {
            Files.write(m_stateFile.toPath(), String.valueOf(state).getBytes());
        }
        catch (IOException e)
        {
            BrokerComponent.logMessage(e, 2);
        }
    }

    /** Whether it is on its way to ACTIVE. */
    boolean isAssertingActive()
    {
        return m_assertingActive;
    }

    /** Whether clients connected while it was alone, as the last convert told. */
    synchronized boolean hasReceivedConnections()
    {
        return m_toldReceivedConnections;
    }

    /** How many clients connected while it was alone, as the last convert told. */
    synchronized long getStandaloneConnectionCount()
    {
        return m_toldConnectionCount;
    }

    /** The replicated mgrams not acknowledged yet. */
    long getFailoverMetricsDifference()
    {
        synchronized (m_unacked)
        {
            return m_unacked.size();
        }
    }

    /** The role it claims in a convert, active or not; the clients it tells of are kept as they are now. */
    synchronized void setLocalBrokerRole(boolean isLocalActive)
    {
        m_localActive = isLocalActive;
        synchronized (m_unacked)
        {
            m_toldReceivedConnections = m_receivedConnections;
            m_toldConnectionCount = m_standaloneConnectionCount;
        }
    }

    synchronized boolean isLocalActive()
    {
        return m_localActive;
    }

    /** An operation of the replication, on the standby: the sync's. */
    void onOperation(IMgram m) throws IOException, InterruptedException
    {
        DynamicSyncManager dsm;
        synchronized (this)
        {
            dsm = m_dsm;
        }
        if (dsm != null)
            dsm.onOperation(m);
    }

    /** A client connected: one more while it is alone, if it is. */
    public void clientConnected()
    {
        synchronized (m_unacked)
        {
            if (!m_replicating)
            {
                m_receivedConnections = true;
                m_standaloneConnectionCount++;
            }
        }
    }

    /**
     * Takes the next step once a change completed, and makes the move that
     * waited for it.
     */
    public void stateChangeComplete(int state)
    {
        switch (state)
        {
            case BrokerStatus.WAITING:
                startChannels();
                break;
            case BrokerStatus.ACTIVE:
                m_assertingActive = false;
                record(m_replicating ? ReplicationState.ACTIVE : ReplicationState.STANDALONE);
                break;
            case BrokerStatus.STANDBY_SYNC:
            case BrokerStatus.STANDBY:
                record(ReplicationState.getReplicationStateFromBrokerState(state));
                break;
            case BrokerStatus.ACTIVE_SYNC:
                DynamicSyncManager dsm = new DynamicSyncManager(this, 1);
                synchronized (this)
                {
                    m_dsm = dsm;
                }
                dsm.start();
                break;
            default:
                break;
        }
        int pending;
        synchronized (this)
        {
            pending = m_pendingState;
            m_pendingState = -1;
            notifyAll();
        }
        if (pending >= 0)
            moveTo(pending);
    }

    /**
     * Moves the broker to state: at once, or once the change under way, or
     * the one to a state it can move from, completed (the move is noted
     * first, so that a change completing meanwhile makes it).
     */
    private void moveTo(int state)
    {
        synchronized (this)
        {
            m_pendingState = state;
        }
        try
        {
            m_bsm.setState(state, this);
        }
        catch (EAssertFailure e)
        {
            return;
        }
        synchronized (this)
        {
            if (m_pendingState == state)
                m_pendingState = -1;
        }
    }

    /** The move that waited for the change is made all the same. */
    public void stateChangeFailed(Throwable t, int state)
    {
        if (state == BrokerStatus.ACTIVE)
            m_assertingActive = false;
        stateChangeComplete(-1);
    }

    /**
     * Opens a channel for each replication connection of the configuration,
     * each with its change handler, once the broker first waits for its peer.
     */
    private synchronized void startChannels()
    {
        if (m_channelsStarted)
            return;
        m_channelsStarted = true;
        for (Iterator it = BrokerComponent.getBrokerComponent().getReplicationConnections().iterator(); it.hasNext(); )
        {
            ReplicationConnDef def = (ReplicationConnDef) it.next();
            ReplicationChannel channel = new ReplicationChannel(def, this);
            def.getAttributeSet().registerAttributeChangeHandler(BrokerComponent.getComponentContext(),
                                                                 new ReplicationChannelChangeHandler(channel));
            channel.open();
        }
    }

    /**
     * Settles the roles once a connection to the peer is up, once the
     * broker is waiting or active (ConnectionManager.isLocalFavoured): a
     * standby drops what it holds, which the active's sync replaces; an
     * active that steps down first drops its clients, and logs why.
     */
    void settleRoles() throws InterruptedException
    {
        int state = settle();
        if (state >= 0)
            moveTo(state);
    }

    /** @return the state to move to, or -1 */
    private synchronized int settle() throws InterruptedException
    {
        while (!m_bsm.isWaiting() && !BrokerStateManager.isActive(m_bsm.getState()) && !m_shuttingDown)
            wait(FailoverConfig.PING_INTERVAL);
        m_standby = false;
        if (m_connMgr.isLocalFavoured())
        {
            if (!m_bsm.isWaiting() || m_localActive)
                return -1;
            m_assertingActive = true;
            return BrokerStatus.ACTIVE;
        }
        if (!m_bsm.isWaiting())
        {
            BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("REPLICATION_STEP_DOWN"), new Object[] {
                m_connMgr.getPeerConnectionCount(), m_toldConnectionCount}), 2);
            Broker.getBroker().standBy();
        }
        m_standby = true;
        if (m_reader != null)
            m_reader.join();
        m_reg.resetForSync();
        m_txnFileReplMgr.deleteAllDiskResidentTxnFiles();
        m_dbQMsgs = new StandbyDBQMsgs(m_reg.getBrokerDatabase(), m_demux);
        m_dbQMsgs.syncBegin();
        final ReplicationReader reader = new ReplicationReader(new RecoveryMgr(m_reg.getBrokerDatabase(), m_dbQMsgs));
        m_reader = new DebugThread("ReplicationReader")
        {
            public void threadMain() throws InterruptedException
            {
                reader.read();
            }
        };
        m_reader.start();
        m_dsm = new DynamicSyncManager(this, 2);
        m_dsm.start();
        return BrokerStatus.STANDBY_SYNC;
    }

    /**
     * The connection to the peer is up: the clients connected while alone
     * count from none again, and a standby asks for the sync.
     */
    synchronized void onConnected()
    {
        synchronized (m_unacked)
        {
            m_receivedConnections = false;
            m_standaloneConnectionCount = 0;
        }
        if (m_standby)
            send(FTMgramFactory.createReplicationRequest(FTMgramFactory.SYNC_REQUEST), false, true);
    }

    /**
     * The standby asks for the sync: from now on each event goes to it, and
     * the sync starts once this broker is ACTIVE.
     */
    void syncRequested()
    {
        synchronized (m_unacked)
        {
            m_replicating = true;
        }
        moveTo(BrokerStatus.ACTIVE_SYNC);
    }

    /** The sync is complete: role 1 on the active, 2 on the standby. */
    void syncComplete(int role)
    {
        if (role == 2)
        {
            synchronized (this)
            {
                m_dbQMsgs.syncEnd();
                m_dbQMsgs.completeRecovery();
            }
        }
        moveTo(role == 1 ? BrokerStatus.ACTIVE : BrokerStatus.STANDBY);
    }

    /**
     * The connection to the peer dropped (the channel's reset ended the
     * replication: peerGone): a standby redoes the events it has, then
     * becomes ACTIVE; one that was still syncing waits again; an active goes
     * on alone.
     */
    void onDisconnect(ReplicationChannel channel)
    {
        int state = lost();
        if (state >= 0)
            moveTo(state);
    }

    /**
     * The peer is gone, or this broker stops: the replication ends, and what
     * waits for the peer's acknowledgements goes on alone.
     */
    void peerGone()
    {
        synchronized (m_unacked)
        {
            m_replicating = false;
            m_unacked.clear();
            m_unacked.notifyAll();
        }
    }

    /** @return the state to move to, or -1 */
    private synchronized int lost()
    {
        m_pendingState = -1;
        if (m_dsm != null)
            m_dsm.stop();
        switch (m_bsm.getState())
        {
            case BrokerStatus.STANDBY:
                m_demux.endOfEvents();
                try
                {
                    m_reader.join();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return -1;
                }
                m_dbQMsgs.resetDbQMsgs();
                m_dbQMsgs = null;
                m_assertingActive = true;
                m_standby = false;
                return BrokerStatus.ACTIVE;
            case BrokerStatus.STANDBY_SYNC:
                m_demux.endOfEvents();
                return BrokerStatus.WAITING;
            case BrokerStatus.ACTIVE_SYNC:
                return BrokerStatus.ACTIVE;
            case BrokerStatus.ACTIVE:
                record(ReplicationState.STANDALONE);
                return -1;
            default:
                return -1;
        }
    }

    /**
     * Replicates evt to the standby, if there is one.
     *
     * @param sync whether the caller waits (waitForAck) until the standby has it
     * @return the tracking number to wait for, or -1
     */
    public long replicateEvent(IStateEvent evt, boolean sync)
    {
        if (!m_replicating)
            return -1;
        return send(MgramFactory.getMgramFactory().buildStateEventMgram(evt, false), sync, false);
    }

    /** Replicates m to the standby, if there is one, without waiting. */
    void replicateMgram(IMgram m)
    {
        send(m, false, false);
    }

    /** Replicates m to the standby, if there is one, and waits until it has it. */
    void replicateMgramSynchronously(IMgram m) throws InterruptedException
    {
        waitForAck(send(m, true, false));
    }

    /**
     * Sends m to the peer with a tracking number: a new one if sync, else
     * -1; to the standby only while it takes the replication, unless always.
     */
    private long send(IMgram m, boolean sync, boolean always)
    {
        ReplicationChannel channel = m_connMgr.getConnection();
        synchronized (m_unacked)
        {
            if (channel == null || !m_replicating && !always)
                return -1;
            long tracking = sync ? m_nextTracking++ : -1;
            if (sync)
                m_unacked.add(tracking);
            m.setGuarenteedTrackingNum(tracking);
            channel.getAgentSender().send(m);
            return tracking;
        }
    }

    /** Waits until the standby acknowledged tracking, or is gone. */
    public void waitForAck(long tracking) throws InterruptedException
    {
        synchronized (m_unacked)
        {
            while (m_unacked.contains(tracking))
                m_unacked.wait();
        }
    }

    /** The standby acknowledged tracking. */
    void ackReceived(long tracking)
    {
        synchronized (m_unacked)
        {
            m_unacked.remove(tracking);
            m_unacked.notifyAll();
        }
    }

    /** Acknowledges to the active the replicated mgram trackingNum. */
    void acknowledge(long trackingNum)
    {
        ReplicationChannel channel = m_connMgr.getConnection();
        if (channel != null)
            channel.getAgentSender().send(MgramFactory.getMgramFactory().buildAck(0, 0, trackingNum));
    }

    /** Ends the replication as the broker stops: its channels close. */
    public void shutdown()
    {
        m_shuttingDown = true;
        ReplicationChannel.removeAllChannels();
        peerGone();
        synchronized (this)
        {
            if (m_dsm != null)
                m_dsm.stop();
            if (m_reader != null)
                m_reader.shutdown();
        }
    }
}
