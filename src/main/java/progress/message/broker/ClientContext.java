package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.Label;
import progress.message.zclient.OutQueue;
import progress.message.zclient.PrioQueueLimiter;
import progress.message.zclient.SenderQueue;

/**
 * What the broker's client contexts share, a connected client's and a
 * durable subscription's. What is sent to it waits on its out queue; the
 * AgentSender of the connection it is delivered over takes from there while
 * its delivery is started, highest priority first, and keeps each guaranteed
 * delivery until it is acknowledged, up to GUAR_QUEUE.SIZE bytes. Past the
 * out queue's limit a message goes to disk with FLOW_TO_DISK on (a
 * discardable one only with FLOW_TO_DISK_DISCARDABLE, else it is dropped),
 * and an OffloadedMsgRestorer brings it back as the queue drains; with it
 * off the publisher is held until the queue drains. A guaranteed message to a
 * durable subscription is stored until it is acknowledged; a ClientMsgRestorer
 * restores what is stored when a client takes the subscription.
 */
abstract class ClientContext extends DebugObject implements IClientContext
{
    private static final int PRIORITIES = 10;

    protected final AgentRegistrar m_reg = AgentRegistrar.getAgentRegistrar();
    private final long m_id;
    private final String m_appId;
    private final Hashtable m_subscriptions = new Hashtable();
    private final PrioQueueLimiter m_outLimiter = new PrioQueueLimiter(Config.OUT_QUEUE_SIZE);
    private final MgramSenderQueue m_outQueue;
    private final OffloadedPubSubQueue m_offloaded;
    // delivery id -> guaranteed message sent and not acknowledged
    private final LinkedHashMap<Long, IMgram> m_pending = new LinkedHashMap<Long, IMgram>();
    private int m_pendingSize = 0;
    private boolean m_msgsInDb = false;
    private boolean m_restoringOffloaded = false;
    private OffloadedMsgRestorer m_offloadedRestorer = null;
    private ClientMsgRestorer m_restorer = null;
    private boolean m_closed = false;
    private final ReentrantLock m_lock = new ReentrantLock();
    // when a durable subscription last lost its client, 0 for never
    long m_disconnectTime = 0;
    // the brokers of the collective it was active on before, and restores from: a client id, -1 for none
    long m_previousBrokerId = -1;
    long m_restoringBrokerId = -1;
    private volatile IClientContext m_activeBroker = null;
    private final ProxyingHandle m_proxyingHandle = new ProxyingHandle();
    // the thread changing its registration (beginRegistryUpdate), or null
    private Thread m_registryUpdater = null;
    private final Object m_registrySync = new Object();
    volatile boolean m_disconnecting = false;
    private volatile boolean m_disconnectAfterFinalRemoteRestore = false;
    volatile boolean m_deliveryStopped = false;

    ClientContext(long id, String appId)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientContext " + id + " " + appId : null);
        m_id = id;
        m_appId = appId;
        m_outQueue = new MgramSenderQueue(new OutQueue(PRIORITIES), m_outLimiter, new IndexedList(), new PrioQueueLimiter(0),
                                          Config.BROKER_NAME, this);
        m_offloaded = new OffloadedPubSubQueue(this, m_reg.getMsgSaver());
    }

    /** The channel its deliveries go out on, while it has a connection. */
    public abstract int getChannel();

    public BrokerSubscription getDurableBrokerSubscription()
    {
        return null;
    }

    public boolean isInterbroker()
    {
        return false;
    }

    public boolean isResumable()
    {
        return false;
    }

    public ProxyingHandle getProxyingHandle()
    {
        return m_proxyingHandle;
    }

    public boolean beginRegistryUpdate()
    {
        synchronized (m_registrySync)
        {
            if (m_registryUpdater == null || m_registryUpdater == Thread.currentThread())
            {
                m_registryUpdater = Thread.currentThread();
                return true;
            }
        }
        unlock();
        return false;
    }

    public boolean waitForRegistryUpdate() throws InterruptedException
    {
        synchronized (m_registrySync)
        {
            if (m_registryUpdater == null || m_registryUpdater == Thread.currentThread())
                return false;
        }
        unlock();
        synchronized (m_registrySync)
        {
            while (m_registryUpdater != null)
                m_registrySync.wait();
        }
        return true;
    }

    public void endRegistryUpdate()
    {
        synchronized (m_registrySync)
        {
            m_registryUpdater = null;
            m_registrySync.notifyAll();
        }
    }

    public void prepareDisconnect(int reason)
    {
        m_disconnecting = true;
    }

    public boolean isDisconnecting()
    {
        return m_disconnecting;
    }

    public Object getSyncObj()
    {
        return this;
    }

    public boolean getDisconnectAfterFinalRemoteRestore()
    {
        return m_disconnectAfterFinalRemoteRestore;
    }

    public void setDisconnectAfterFinalRemoteRestore(boolean disconnect)
    {
        m_disconnectAfterFinalRemoteRestore = disconnect;
    }

    public void stopDelivery()
    {
        m_deliveryStopped = true;
        requeueUnacked();
    }

    public void handleRemoteRestoreDone()
    {
        setCWADSRestoringBroker(null);
        if (m_disconnectAfterFinalRemoteRestore)
        {
            m_disconnectAfterFinalRemoteRestore = false;
            m_reg.disconnect(m_id, true);
        }
    }

    public void handleNewPreviousBrokerNotification(long senderID)
    {
        setCWADSPreviousBroker(m_reg.findContext(senderID));
    }

    /** Itself, but for a client connected as the child of another, or a durable subscription. */
    public long getRootId()
    {
        return m_id;
    }

    public ClientSecurityContext getCSC()
    {
        return new ClientSecurityContext(getUid(), getAppid());
    }

    public void sendThrough(IMgram m)
    {
        AgentConnection connection = getConnection();
        if (connection != null)
            connection.getAgentSender().sendThrough(m);
    }

    /** Sent at once, as sendThrough; channel and priority are those of m. */
    public void sendPriorityPush(IMgram m, int channel, int priority)
    {
        sendThrough(m);
    }

    /**
     * A client of another broker, whose root client is rootId, takes it: if
     * it is active here, the client that holds it is dropped (its connection
     * closes); if it is active on a neighbor, that one is asked for its
     * state (CWADSMessageHandler.sendCWADSPingRequest).
     */
    public void pingIfIdle(long rootId)
    {
        IClientContext active = getCWADSActiveBroker();
        CWADSMessageHandler handler = m_reg.getCWADSMsgHandler();
        if (active == this)
            m_reg.disconnect(m_id, true);
        if (active == null || !active.isInterbroker() || handler == null)
            return;
        try
        {
            handler.sendCWADSPingRequest(m_id, active, rootId);
        }
        catch (EGeneralCWADSException e)
        {
            BrokerComponent.logMessage(e, BrokerComponent.getLevelWarning());
        }
    }

    public boolean isActivelyConnected()
    {
        return isConnected() && !m_disconnecting;
    }

    /** The message counters of a durable subscription, else null. */
    DurableCCTracker getTracker()
    {
        return null;
    }

    public void lock()
    {
        m_lock.lock();
    }

    public void unlock()
    {
        m_lock.unlock();
    }

    public boolean isDisconnected()
    {
        return getConnection() == null;
    }

    public long getDisconnectTime()
    {
        return m_disconnectTime;
    }

    public IClientContext getCWADSActiveBroker()
    {
        return m_activeBroker;
    }

    /**
     * @param active the context of the broker it is active on (this context
     *        for this broker), or null while it is active on none
     */
    public void setCWADSActiveBroker(IClientContext active, boolean notify)
    {
        m_activeBroker = active;
    }

    public IClientContext getCWADSPreviousBroker()
    {
        return brokerContext(m_previousBrokerId);
    }

    public IClientContext getCWADSRestoringBroker()
    {
        return brokerContext(m_restoringBrokerId);
    }

    private IClientContext brokerContext(long id)
    {
        return id == m_id ? this : id < 0 ? null : m_reg.findContext(id);
    }

    /**
     * @param previous the broker, or null: while it is active on a neighbor,
     *        that one, which holds its messages, is the one it was active on
     *        before, across this broker's restarts
     */
    public void setCWADSPreviousBroker(IClientContext previous)
    {
        IClientContext active = m_activeBroker;
        if (previous == null && active != null && active != this && active.isInterbroker())
            previous = active;
        setCWADSBrokers(previous == null ? -1 : previous.getId(), m_restoringBrokerId);
    }

    public void setCWADSRestoringBroker(IClientContext restoring)
    {
        setCWADSBrokers(m_previousBrokerId, restoring == null ? -1 : restoring.getId());
    }

    /** Takes the previous and restoring brokers and logs them (DurableSMOUpdateEvt). */
    private void setCWADSBrokers(long previous, long restoring)
    {
        synchronized (this)
        {
            m_previousBrokerId = previous;
            m_restoringBrokerId = restoring;
        }
        m_reg.getLogManager().addEvent(new DurableSMOUpdateEvt(m_id, previous, restoring), true);
    }

    abstract boolean isDeliveryStarted();

    public long getId()
    {
        return m_id;
    }

    public String getAppid()
    {
        return m_appId;
    }

    public int getState()
    {
        return getConnection() == null ? DISCONNECTED : CONNECTED;
    }

    public boolean isConnected()
    {
        return getConnection() != null;
    }

    /** Starts its delivery, or restarts a durable subscription's (stopDelivery). */
    public void startDelivery(Object listener)
    {
        m_deliveryStopped = false;
        if (isDurable())
            wake();
        else
            m_reg.setDeliveryStarted(m_id, true);
    }

    public boolean isXOnce()
    {
        return false;
    }

    public boolean isGroupSubscription()
    {
        return false;
    }

    public int getClientSessionVer()
    {
        return MgramConverter.SESSION_VERSION;
    }

    public Hashtable getSubscriptions()
    {
        return m_subscriptions;
    }

    public SenderQueue getOutQueue()
    {
        return m_outQueue;
    }

    public IPTPFlowControlHandler getPTPFlowControlHandler()
    {
        return null;
    }

    public Object getSubjectFilterId()
    {
        return m_id;
    }

    public synchronized IMgram getPendingGuar(long trackingNum)
    {
        return m_pending.get(trackingNum);
    }

    public ICCGuarDoubtManager getGuarDoubtManager()
    {
        return null;
    }

    /**
     * Sends it published, for the subscription subscriptionId (0 for a
     * message directed to the client) as delivery deliveryId. A guaranteed
     * message to a durable subscription is stored first, and while no
     * client holds the subscription, or its delivery is stopped, or a
     * restore runs, that is all.
     *
     * @param publisher held if the message takes the out queue past its limit
     */
    void send(IMgram published, long subscriptionId, long deliveryId, PublishLimiter publisher)
    {
        IMgram m = MgramFactory.getMgramFactory().buildDelivery(published, 0, subscriptionId, deliveryId, false);
        m.getBrokerHandle().setTrackedSize(m.getLimiterSize());
        synchronized (this)
        {
            if (m_closed)
                return;
            if (isDurable() && m.isGuarenteed())
            {
                m_reg.getMsgSaver().save(m, this, false, false, true);
                DurableCCTracker tracker = getTracker();
                long tracking = m.getBrokerHandle().getDbTracking();
                if (tracker != null)
                    tracker.messageProxySaved(m_reg.getBrokerDatabase().getStoredSize(tracking), tracking);
                if (m_restorer != null || getConnection() == null || !isDeliveryStarted())
                    return;
            }
            if (Config.FLOW_TO_DISK && (m_msgsInDb || m_restoringOffloaded || m_outLimiter.wouldExceed(m.getLimiterSize())))
            {
                if (!m.isDiscardable() || Config.FLOW_TO_DISK_DISCARDABLE)
                    offload(m);
                return;
            }
            enqueue(m);
            if (!Config.FLOW_TO_DISK && publisher != null && m_outLimiter.wouldExceed(0))
                m_outQueue.holdPublisher(publisher);
        }
        notifySender();
    }

    public int send(IMgram m, Label label, PublishLimiter publisher)
    {
        IMgram d = MgramFactory.getMgramFactory().buildDelivery(m, 0, IMgram.QUEUE_SUBSCRIPTION, m.getGuarenteedTrackingNum(),
                                                                m.isSuccessor());
        d.getBrokerHandle().setTrackedSize(d.getLimiterSize());
        synchronized (this)
        {
            if (m_closed || getConnection() == null)
                return 1;
            enqueue(d);
            if (publisher != null && m_outLimiter.wouldExceed(0))
                m_outQueue.holdPublisher(publisher);
        }
        notifySender();
        return 0;
    }

    public void sendAckAck(IMgram ack)
    {
        AgentConnection connection = getConnection();
        try
        {
            if (connection != null)
                connection.getAgentSender().send(MgramFactory.getMgramFactory().buildResult(ack, 0));
        }
        catch (ENotConnected e)
        {
            // the client went
        }
    }

    private void enqueue(IMgram m)
    {
        try
        {
            m_outQueue.enqueue(m, m.getPriority());
        }
        catch (EMgramFormatError e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves m and queues its handle among the offloaded messages; the first
     * offload starts flow to disk and an OffloadedMsgRestorer.
     */
    private void offload(IMgram m)
    {
        long opIndx = m.getBrokerHandle().getDbTracking() >= 0 ? m.getGuarenteedTrackingNum()
                                                                : m_reg.getMsgSaver().save(m, this, m.isSuccessor(), false, false);
        FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(m_offloaded.enqueue(m, opIndx), this, m);
        setMsgsInDb(true);
        if (m_offloadedRestorer == null)
        {
            m_offloadedRestorer = new OffloadedMsgRestorer(this, m_reg.getMsgSaver());
            m_offloadedRestorer.setDaemon(true);
            m_offloadedRestorer.start();
        }
        notifyAll();
    }

    /**
     * The next delivery for its connection's sender, to the client's
     * channel: the first of the highest priority on the out queue, once the
     * expired ones are dropped. Null while delivery is stopped, while its
     * unacknowledged guaranteed messages take GUAR_QUEUE.SIZE bytes, or if
     * none waits.
     */
    IMgram nextDelivery()
    {
        IMgram m;
        int channel;
        ArrayList<IMgram> expired = new ArrayList<IMgram>();
        synchronized (this)
        {
            if (m_closed || !isDeliveryStarted() || m_pendingSize >= Config.GUAR_QUEUE.SIZE)
                return null;
            Vector v = m_outQueue.getExpiredMsgs();
            expired.addAll(v);
            m = (IMgram) m_outQueue.dequeueAtOrAbove(0);
            if (m != null && m.isGuarenteed())
            {
                m_pending.put(m.getDeliveryId(), m);
                m_pendingSize += m.getLimiterSize();
            }
            channel = getChannel();
            notifyAll();
        }
        for (int i = 0; i < expired.size(); i++)
            done(expired.get(i));
        m_outQueue.releaseBlockedPublishers();
        return m == null ? null : MgramFactory.getMgramFactory().buildDelivery(m, channel, m.getSubscriptionId(),
                                                                             m.getDeliveryId(), m.isSuccessor());
    }

    /**
     * The client acknowledged the delivery deliveryId: a stored message
     * leaves the store.
     */
    void acknowledge(long deliveryId)
    {
        IMgram m;
        synchronized (this)
        {
            m = m_pending.remove(deliveryId);
            if (m == null)
                return;
            m_pendingSize -= m.getLimiterSize();
        }
        done(m);
        notifySender();
    }

    /** m was delivered and acknowledged, or expired: it is done with. */
    private void done(IMgram m)
    {
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking >= 0)
        {
            m_reg.getLogManager().addEvent(new MsgDeliveredEvt(tracking), true);
            int size = m_reg.getBrokerDatabase().getStoredSize(tracking);
            m_reg.getMsgSaver().deleteMsg(this, tracking, m.getLimiterSize(), false, true);
            if (getTracker() != null && size > 0)
                getTracker().messageDeleted(size, tracking);
        }
        ClientMsgRestorer restorer;
        synchronized (this)
        {
            restorer = m_restorer;
        }
        if (restorer != null)
            restorer.acknowledge(m);
    }

    /**
     * Delivery stopped: what was sent and not acknowledged goes back to the
     * head of the out queue, to be delivered again as a successor.
     */
    synchronized void requeueUnacked()
    {
        List<IMgram> sent = new ArrayList<IMgram>(m_pending.values());
        m_pending.clear();
        m_pendingSize = 0;
        for (int i = sent.size() - 1; i >= 0; i--)
        {
            IMgram m = sent.get(i);
            redelivered(m);
            m_outQueue.enqueuePriorityPush(m, m.getPriority(), m.getPriority());
        }
    }

    /**
     * Its connection dropped: the guaranteed messages sent and not
     * acknowledged, then those waiting, in order, for its next connection.
     */
    synchronized List<IMgram> takeGuaranteed()
    {
        requeueUnacked();
        List<IMgram> kept = new ArrayList<IMgram>();
        for (IMgram m; (m = (IMgram) m_outQueue.dequeueAtOrAbove(0)) != null; )
            if (m.isGuarenteed())
                kept.add(m);
        return kept;
    }

    /** Messages taken from its connection before (takeGuaranteed) wait for this one. */
    synchronized void requeue(List<IMgram> kept)
    {
        for (int i = 0; i < kept.size(); i++)
            enqueue(kept.get(i));
    }

    private void redelivered(IMgram m)
    {
        m.setSuccessor(true);
        if (m.getBrokerHandle().getDbTracking() >= 0)
            m_reg.getMsgSaver().updateMsg(m_id, m.getGuarenteedTrackingNum(), m.getGuarenteedTrackingNum(), null, true);
    }

    /** Wakes its connection's sender. */
    void notifySender()
    {
        AgentConnection connection = getConnection();
        if (connection != null)
            connection.getAgentSender().notifySender();
    }

    /**
     * Something changed for its waiters and its sender: its delivery
     * started, or it has a new connection.
     */
    void wake()
    {
        synchronized (this)
        {
            notifyAll();
        }
        notifySender();
    }

    /**
     * Starts a ClientMsgRestorer that restores what the store keeps for it.
     */
    public synchronized void createMsgRestorerAndStart(boolean remote, boolean SMO, boolean replicateOnly)
    {
        m_restorer = new ClientMsgRestorer(this, remote, SMO, replicateOnly);
        m_restorer.start();
    }

    /**
     * The next batch of the restore by restorer, after pos, or null once
     * the store has no more or the restore was cancelled; from then on what
     * is published to it goes to its out queue at once.
     */
    synchronized List nextRestoreBatch(ClientMsgRestorer restorer, MsgRestorePos pos, int count)
        throws InterruptedException, InterruptedIOException
    {
        if (m_restorer != restorer)
            return null;
        List batch = m_reg.getBrokerDatabase().restoreMsgs(restorer, m_id, pos, count, false, 0);
        if (batch == null)
            m_restorer = null;
        return batch;
    }

    /**
     * Puts m, restored by restorer, on the out queue once the queue is below
     * its limit; with ENABLE_ACL_CHECK_AT_RESTORE, one its user may not
     * receive now (AgentRegistrar.mayReceive) is done with instead.
     *
     * @return false if the restore was cancelled meanwhile
     */
    synchronized boolean addRestored(IMgram m, ClientMsgRestorer restorer) throws InterruptedException
    {
        if (Config.ENABLE_ACL_CHECK_AT_RESTORE && !m_reg.mayReceive(getUid(), m.getSubject().getSubjectString()))
        {
            done(m);
            return true;
        }
        while (m_restorer == restorer && m_outLimiter.getSize() > 0 && m_outLimiter.wouldExceed(m.getLimiterSize()))
            wait();
        if (m_restorer != restorer)
            return false;
        enqueue(m);
        notifySender();
        return true;
    }

    public synchronized boolean addRestoredMgram(IMgram m, boolean successor, boolean priorityPush) throws InterruptedException
    {
        while (!m_closed && getConnection() != null && m_outLimiter.getSize() > 0 && m_outLimiter.wouldExceed(m.getLimiterSize()))
            wait();
        if (m_closed || getConnection() == null)
            return false;
        enqueue(m);
        notifySender();
        return true;
    }

    public synchronized void notifySave(IMgram m, boolean inDb)
    {
        if (inDb)
            m_msgsInDb = true;
    }

    public synchronized boolean waitForOffloadedMsgs(int timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (!m_closed)
        {
            boolean offloaded = !m_offloaded.isEmpty();
            if (offloaded && getConnection() != null && !m_outLimiter.wouldExceed(0))
                return true;
            long left = end - System.currentTimeMillis();
            if (!offloaded && left <= 0)
                break;
            wait(offloaded ? 0 : left);
        }
        if (m_offloadedRestorer == Thread.currentThread())
            m_offloadedRestorer = null;
        return false;
    }

    public OffloadedPubSubMessage dequeueOffloaded()
    {
        return m_offloaded.dequeue();
    }

    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        return m_offloaded.completeMessageRestore(offloadedMsg);
    }

    public synchronized void setRestoringOffloaded(boolean restoring)
    {
        m_restoringOffloaded = restoring;
    }

    /**
     * Flow to disk starts, or ends once no offloaded message is left; each
     * is logged as a notification, with FLOW_TO_DISK_NOTIFY.
     */
    public synchronized void setMsgsInDb(boolean inDb)
    {
        if (inDb == m_msgsInDb || (!inDb && !m_offloaded.isEmpty()))
            return;
        m_msgsInDb = inDb;
        if (Config.FLOW_TO_DISK_NOTIFY)
            OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(this, inDb);
    }

    /**
     * A durable subscription's client went: a restore under way ends as
     * MsgRestoreMgr.clearRestoreState ends it, what was sent and not
     * acknowledged may have been delivered, and its guaranteed messages stay
     * in the store alone, for the next client; what flow to disk offloaded
     * goes.
     */
    void detached()
    {
        ClientMsgRestorer restorer;
        OffloadedMsgRestorer offloadedRestorer;
        synchronized (this)
        {
            restorer = m_restorer;
            m_restorer = null;
            if (restorer != null)
                restorer.cancelRestore();
            offloadedRestorer = m_offloadedRestorer;
            m_offloadedRestorer = null;
            notifyAll();
        }
        if (restorer != null)
            m_reg.getMsgRestoreMgr().clearRestoreState(m_id);
        stop(offloadedRestorer);
        synchronized (this)
        {
            for (IMgram m : m_pending.values())
                redelivered(m);
            m_pending.clear();
            m_pendingSize = 0;
            ArrayList<IMgram> kept = new ArrayList<IMgram>();
            IMgram m;
            while ((m = (IMgram) m_outQueue.dequeueAtOrAbove(0)) != null)
            {
                if (!m.isGuarenteed())
                    kept.add(m);
                else if (m.isSuccessor())
                    redelivered(m);
            }
            for (int i = 0; i < kept.size(); i++)
                enqueue(kept.get(i));
            dropOffloaded();
        }
        m_outQueue.releaseBlockedPublishers();
    }

    /**
     * Ends it: its restores stop, its out queue empties and lets its
     * publishers go; with deleteStored, what the store keeps for it goes.
     */
    void close(boolean deleteStored)
    {
        ClientMsgRestorer restorer;
        OffloadedMsgRestorer offloadedRestorer;
        synchronized (this)
        {
            m_closed = true;
            restorer = m_restorer;
            m_restorer = null;
            if (restorer != null)
                restorer.cancelRestore();
            offloadedRestorer = m_offloadedRestorer;
            m_offloadedRestorer = null;
            notifyAll();
        }
        stop(offloadedRestorer);
        synchronized (this)
        {
            while (m_outQueue.dequeueAtOrAbove(0) != null)
                ;
            dropOffloaded();
        }
        m_outQueue.releaseBlockedPublishers();
        if (deleteStored)
            m_reg.getBrokerDatabase().deleteMsgs(m_id, false);
    }

    private static void stop(OffloadedMsgRestorer restorer)
    {
        if (restorer == null)
            return;
        try
        {
            restorer.cancelRestoreAndWait(true);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private void dropOffloaded()
    {
        FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-(int) m_offloaded.getMemoryLength(), this, null);
        m_offloaded.reset();
        m_reg.getBrokerDatabase().deleteMsgs(m_id, true);
        setMsgsInDb(false);
    }

    public String toString()
    {
        return m_appId + " (" + m_id + ")";
    }
}
