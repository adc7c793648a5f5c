/*
 * Wraps a BaseQueue, which holds the messages, selectors and stored copies, and adds per-receiver
 * tracking of unacknowledged messages and of how often each was delivered. A receiver must be
 * opened with openReceiver before it counts: without an entry in m_unacked, its type 1 requests
 * are dropped and messages delivered to it go straight back to the queue. dispatch and get take a
 * message out under the lock of m_queue, and deliver records it, sends it, and undoes both if the
 * send fails. acknowledge and closeReceiver then end each record, by removing the message or by
 * putting it back. getDequeueLock hands out that same lock so outside callers can share it.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * The agent of a queue that the broker's settings define, and of the
 * queues like it. Each receiver asks for messages (get type 1) and the
 * dispatcher gives each message to one receiver with a request, taking the
 * receivers in turn; a receiver may also take one message if there is one
 * (type 2), and a browser gets copies (type 3). A message stays the
 * receiver's until it acknowledges it; one it did not acknowledge when it
 * closes goes back to the queue marked redelivered, or, once it was
 * delivered BROKER_MAX_DELIVERY_COUNT times, to the dead message queue.
 */
public class AgentAdministrativelyCreatedQueue extends BaseAgentQueue implements IAgentQueue, ISavableAgentQueue
{
    private final String m_name;
    private final String m_address;
    /**
     * Gives access to clients by id, the admin session, the log manager and the queue processor.
     */
    protected final AgentRegistrar m_reg;
    /**
     * One empty label shared by every send in deliver.
     */
    private final Label m_emptyLabel = new Label();
    /**
     * Holds the messages; its monitor is also the lock for m_unacked and m_deliveries, and
     * getDequeueLock returns it.
     */
    protected final BaseQueue m_queue;

    /**
     * 0 when built, 3 once start has run, 4 while close shuts dispatching down, 5 after.
     */
    private int m_state = 0;
    /**
     * Set only through their setters; start logs m_global, m_clustered and m_readExclusive, and
     * openReceiver consults m_readExclusive.
     */
    private boolean m_global = false;
    private boolean m_clustered = false;
    private boolean m_readOnly = false;
    private boolean m_readExclusive = false;
    private boolean m_writeOnly = false;
    private boolean m_writeExclusive = false;
    /**
     * Guarded by this object's monitor, unlike the delivery tracking, which uses m_queue's.
     */
    private int m_nonDelayableReceiverCount = 0;

    // receiver's client id -> the messages delivered to it and not acknowledged, by tracking number;
    // these and m_deliveries change under the lock of m_queue
    private final HashMap<Long, LinkedHashMap<Long, IMgram>> m_unacked = new HashMap<Long, LinkedHashMap<Long, IMgram>>();
    // tracking number -> how often it was delivered
    private final HashMap<Long, Integer> m_deliveries = new HashMap<Long, Integer>();

    public AgentAdministrativelyCreatedQueue(String qName, BaseQueue queue, AgentRegistrar reg)
    {
        // A debug name is given only while global debugging is on, otherwise null.
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueue " + qName : null);
        m_name = qName;
        // The name behind the "$Q." prefix, e.g. "$Q.orders" for qName "orders".
        m_address = "$Q." + qName;
        m_reg = reg;
        m_queue = queue;
        initMetrics();
    }

    public String getQueueName()
    {
        return m_name;
    }

    public String getQueueAddress()
    {
        return m_address;
    }

    public int getQueueType()
    {
        return QueueTypeConstants.ADMINISTRATIVELY_CREATED_QUEUE;
    }

    public synchronized void start()
    {
        // The start message is logged only while the queue processor itself is not yet started.
        if (!m_reg.getQueueProc().isStarted())
        {
            String gl = isGlobal() ? prAccessor.getString("GLOBAL") : prAccessor.getString("LOCAL");
            String se = isReadExclusive() ? prAccessor.getString("EXCLUSIVE") : prAccessor.getString("SHARED");
            String cl = isClustered() ? prAccessor.getString("CLUSTERED") : prAccessor.getString("NONCLUSTERED");
            Object[] obj = {getQueueName(), gl, cl, se, String.valueOf(getSaveThresholdInKiloBytes()),
                            String.valueOf(getMaxQueueSizeInKiloBytes())};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STARTING_QUEUE"), obj), 3);
        }
        dispatchStartup(m_reg.getQueueProc().getDispatcher());
        m_state = 3;
    }

    public synchronized void close()
    {
        // State 4 holds while dispatchShutdown runs; 5 marks it finished.
        m_state = 4;
        dispatchShutdown();
        m_state = 5;
    }

    public void put(IMgram m, long sender_cid)
    {
        // The sender's id plays no part; every put is a plain enqueue.
        enqueue(m);
    }

    public void enqueue(IMgram m)
    {
        synchronized (m_queue)
        {
            m_queue.enqueue(m);
            // Wakes any thread waiting on the queue's monitor.
            m_queue.notifyAll();
        }
        if (DEBUG)
            debug("Enqueued TKID:" + m.getGuarenteedTrackingNum() + ", PRI:" + m.getPriority());
        // Dispatching starts after the lock is released, and dispatch takes m_queue's lock itself
        // for each message.
        initiateDispatching();
        updateQueueStats();
        updateQueueRcvdStats(m);
    }

    public boolean reserve(IMgram m)
    {
        // Space reservation here and in the calls below is left to the BaseQueue.
        return m_queue.reserve(m);
    }

    public boolean reserve(int size)
    {
        return m_queue.reserve(size);
    }

    public boolean forceReserve(IMgram m)
    {
        return m_queue.forceReserve(m);
    }

    public void unreserve(int size)
    {
        m_queue.unreserve(size);
    }

    public void get(long cid, short type, int count, boolean isRemoteGetRequest)
    {
        IClientContext cc;
        try
        {
            // A client no longer registered gets nothing, not even a notice.
            cc = m_reg.getClient(cid);
        }
        catch (EClientNotRegistered e)
        {
            return;
        }
        switch (type)
        {
            // A request counts only from an open receiver; one never opened has no entry in
            // m_unacked, so its request is dropped silently.
            case 1:
                synchronized (m_queue)
                {
                    if (!m_unacked.containsKey(cid))
                        return;
                }
                addRequest(cid, count, isRemoteGetRequest);
                break;
            // Takes at most one message at once; the client is told whether one was found, and if
            // delivery failed the message is already back in the queue, so the statistics are
            // skipped.
            case 2:
                IMgram m;
                synchronized (m_queue)
                {
                    m = m_queue.dequeue(cid);
                    notice(cc, m == null ? "queueEmpty" : "queueNotEmpty");
                    if (m != null && !deliver(m, cid, true))
                        return;
                }
                if (m != null)
                    dispatched(m);
                break;
            // Copies up to count messages to a browser without tracking them; guaranteed ones are
            // marked reliable before sending.
            case 3:
                int n = count;
                while (n > 0 && (m = m_queue.browse(cid)) != null)
                {
                    if (m.isGuarenteed())
                        m.setReliable();
                    deliver(m, cid, false);
                    n--;
                }
                // n still above zero means the messages ran out first: count 5 with 2 messages
                // leaves n at 3 and sends endOfBrowse, while exactly 5 messages sends none.
                if (n > 0)
                    notice(cc, "endOfBrowse");
                break;
            default:
                break;
        }
    }

    /** Publishes the notice name to the client of cc. */
    private void notice(IClientContext cc, String name)
    {
        Session sn = m_reg.getAdminSession();
        try
        {
            // Published through the admin session on the subject QueueUtil builds from the
            // client's uid, appid and the notice name.
            sn.publish(new Envelope(new Message(QueueUtil.getQueueClientSubject(cc.getUid(), cc.getAppid(), name))), 0, false);
        }
        catch (EGeneralException e)
        {
            // A notice that cannot be published is dropped, reported only with debugging on.
            if (DEBUG)
                debug("notice " + name + " not sent: " + e);
        }
    }

    /**
     * Gives each receiver with a request a message its selector selects,
     * taking them in turn, while there are such messages.
     */
    public int dispatch(long clientId, int count, boolean forRemoteBroker) throws InterruptedException
    {
        int dispatched = 0;
        boolean given = true;
        // Each pass gives at most one message to each requester, so receivers are served in turn,
        // and the loop ends after a pass that gives nothing. With A and B listed each pass and
        // three messages both select, the passes serve A and B, then A, then nobody, and 3 is
        // returned.
        while (given)
        {
            given = false;
            Long[] receivers = getRequesters();
            for (int i = 0; i < receivers.length; i++)
            {
                long cid = receivers[i];
                // A clientId of zero or more limits dispatching to that one receiver; a negative
                // one serves all.
                if (clientId >= 0 && cid != clientId)
                    continue;
                IMgram m;
                synchronized (m_queue)
                {
                    m = m_queue.dequeue(cid);
                    // A failed delivery has already put the message back, so it is not counted.
                    if (m != null && !deliver(m, cid, true))
                        m = null;
                }
                if (m != null)
                {
                    requestServed(cid);
                    dispatched(m);
                    dispatched++;
                    given = true;
                }
            }
        }
        return dispatched;
    }

    private void dispatched(IMgram m)
    {
        long enqueued = m.getBrokerHandle().getPtpEnqueueTime();
        updateQueueDelvStats(m);
        // Time in queue is recorded only for a positive enqueue time.
        if (enqueued > 0)
            updateStatistic(m_timeInQueueStat, System.currentTimeMillis() - enqueued);
        updateQueueStats();
        // The dequeue freed space, so threads waiting for space are woken.
        m_queue.notifySpaceAvailable();
    }

    /**
     * Sends m, taken from the queue, to the client cid: to a receiver, whose
     * message it stays until acknowledged, or to a browser. What cannot be
     * sent goes back to the queue.
     *
     * @return whether it was sent
     */
    private boolean deliver(IMgram m, long cid, boolean receiver)
    {
        long tracking = m.getGuarenteedTrackingNum();
        synchronized (m_queue)
        {
            LinkedHashMap<Long, IMgram> unacked = m_unacked.get(cid);
            // No entry means the receiver was never opened or is already closed, so the message
            // goes back and false is returned.
            if (receiver && unacked == null)
            {
                m_queue.reenqueue(m, true);
                return false;
            }
            if (receiver)
            {
                // Recorded before sending, so an acknowledgement that arrives as soon as the send
                // returns finds the message.
                unacked.put(tracking, m);
                Integer n = m_deliveries.get(tracking);
                // The count keeps growing across receivers, because closeReceiver leaves the entry
                // when it puts a message back and later compares it with
                // BROKER_MAX_DELIVERY_COUNT.
                m_deliveries.put(tracking, n == null ? 1 : n + 1);
            }
        }
        int status;
        try
        {
            status = m_reg.getClient(cid).send(m, m_emptyLabel, null);
        }
        catch (EClientNotRegistered e)
        {
            // An unregistered client counts as a failed send.
            status = 1;
        }
        if (DEBUG)
            debug("IMgram sent to CID: " + cid + ", status = " + status);
        // On a failed send to a receiver both records are undone and the message is put back; a
        // failed copy to a browser is not put back.
        if (status == 1 && receiver)
        {
            synchronized (m_queue)
            {
                m_unacked.get(cid).remove(tracking);
                m_deliveries.put(tracking, m_deliveries.get(tracking) - 1);
            }
            m_queue.reenqueue(m, true);
            return false;
        }
        // Only deliveries to receivers are reported to the BaseQueue as delivered.
        if (receiver)
            m_queue.delivered(m);
        return status != 1;
    }

    public void acknowledge(long tracking, long ackTracking)
    {
        // ackTracking plays no part; whichever receiver holds the message is searched, and no ack
        // message goes with the logged event.
        acknowledge(-1, tracking, null);
    }

    /**
     * The receiver cid (-1: whichever holds it) acknowledged the message
     * tracking with ack: it leaves the queue and the store, and the
     * acknowledgement is logged (QueueMsgAckedEvt).
     *
     * @return false if no receiver holds it
     */
    boolean acknowledge(long cid, long tracking, IMgram ack)
    {
        IMgram m = null;
        synchronized (m_queue)
        {
            // Searches every receiver's map, or only cid's when cid is not negative, and stops at
            // the first map that held tracking.
            for (Iterator<Long> it = m_unacked.keySet().iterator(); it.hasNext() && m == null; )
            {
                long receiver = it.next();
                if (cid < 0 || receiver == cid)
                    m = m_unacked.get(receiver).remove(tracking);
            }
            if (m == null)
                return false;
            // The delivery count ends with the acknowledgement.
            m_deliveries.remove(tracking);
        }
        // A non-negative database tracking marks a stored message; the event is logged with that
        // flag before the stored copy is deleted.
        boolean stored = m.getBrokerHandle().getDbTracking() >= 0;
        m_reg.getLogManager().addEvent(new QueueMsgAckedEvt(tracking, ack, stored), true);
        m_queue.deleteStored(m);
        return true;
    }

    public void onOutstandingLocalClientGetRequests()
    {
        initiateDispatching();
    }

    /**
     * @return false if the queue is exclusive and another receiver is open
     */
    public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
    {
        return openReceiver(clientId, null);
    }

    public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
    {
        synchronized (m_queue)
        {
            // An exclusive queue refuses a new receiver while any other is open; reopening a
            // receiver that is already open still passes.
            if (m_readExclusive && !m_unacked.containsKey(clientId) && !m_unacked.isEmpty())
                return false;
            m_queue.openReceiver(clientId, selector);
            // A reopened receiver keeps its map, and with it the messages it has not acknowledged.
            if (!m_unacked.containsKey(clientId))
                m_unacked.put(clientId, new LinkedHashMap<Long, IMgram>());
        }
        return true;
    }

    /**
     * Closes the receiver clientId: its messages not acknowledged go back to
     * the queue, marked redelivered, or to the dead message queue (reason
     * 28) once they were delivered BROKER_MAX_DELIVERY_COUNT times.
     */
    public void closeReceiver(long clientId)
    {
        LinkedHashMap<Long, IMgram> unacked;
        synchronized (m_queue)
        {
            m_queue.closeReceiver(clientId);
            // Once the map is removed, deliver calls for this client put messages back instead of
            // tracking them.
            unacked = m_unacked.remove(clientId);
        }
        removeRequests(clientId);
        if (unacked == null || unacked.isEmpty())
            return;
        IClientContext cc = null;
        try
        {
            // The client may be gone; then the per-client acknowledgement below is skipped.
            cc = m_reg.getClient(clientId);
        }
        catch (EClientNotRegistered e)
        {
            // gone already
        }
        ArrayList<IMgram> back = new ArrayList<IMgram>(unacked.values());
        // Walks from the last delivered back to the first, as restore does, so t1, t2, t3 are put
        // back as t3, t2, t1 and end in their delivery order at the head.
        for (int i = back.size() - 1; i >= 0; i--)
        {
            IMgram m = back.get(i);
            long tracking = m.getGuarenteedTrackingNum();
            // Clears the client's own record of the message when its context is a ClientContext.
            if (cc instanceof ClientContext)
                ((ClientContext) cc).acknowledge(tracking);
            int deliveries;
            synchronized (m_queue)
            {
                Integer n = m_deliveries.get(tracking);
                deliveries = n == null ? 0 : n;
                // A limit of zero or less turns this off. With a limit of 3, a message delivered
                // three times is dropped from the counts, deleted from the store and handed to
                // cleanup with reason 28; one delivered twice goes back.
                if (Config.BROKER_MAX_DELIVERY_COUNT > 0 && deliveries >= Config.BROKER_MAX_DELIVERY_COUNT)
                    m_deliveries.remove(tracking);
            }
            if (Config.BROKER_MAX_DELIVERY_COUNT > 0 && deliveries >= Config.BROKER_MAX_DELIVERY_COUNT)
            {
                m_queue.deleteStored(m);
                m_reg.getQueueProc().getCleanupThread().addMsgForCleanup(m, 28);
                continue;
            }
            // Its delivery count is kept, so the next delivery adds to it.
            m.setSuccessor(true);
            synchronized (m_queue)
            {
                m_queue.reenqueue(m, true);
            }
        }
        // Dispatching restarts so the returned messages reach other receivers.
        initiateDispatching();
        updateQueueStats();
    }

    public int getReceiverCount()
    {
        return m_queue.getReceiverCount();
    }

    public boolean openBrowser(long clientId) throws ParseException, TokenMgrError
    {
        // Browsers are tracked by the BaseQueue alone, never in m_unacked.
        return m_queue.openBrowser(clientId, null);
    }

    public boolean openBrowser(long clientId, String selector) throws ParseException, TokenMgrError
    {
        return m_queue.openBrowser(clientId, selector);
    }

    public boolean closeBrowser(long clientId)
    {
        return m_queue.closeBrowser(clientId);
    }

    public IMgram dequeue(long clientId) throws InterruptedException
    {
        synchronized (m_queue)
        {
            return m_queue.dequeue(clientId);
        }
    }

    public IMgram dequeueByTrackingNum(long trackingNum)
    {
        return null; // not used
    }

    public void restore(IndexedList unacked, boolean preserveRedelivery, boolean notifyMsgEnqueued)
    {
        restore(unacked.elements(), preserveRedelivery, notifyMsgEnqueued);
    }

    /**
     * Puts the messages back at the head of the queue, in their order.
     */
    public void restore(Enumeration enu, boolean preserveRedelivery, boolean notifyMsgEnqueued)
    {
        // Copied out first, so the enumeration is read outside the lock and can be walked
        // backward.
        Vector v = new Vector();
        while (enu.hasMoreElements())
            v.addElement(enu.nextElement());
        synchronized (m_queue)
        {
            for (int i = v.size() - 1; i >= 0; i--)
                m_queue.reenqueue((IMgram) v.elementAt(i), preserveRedelivery);
        }
        // Dispatching starts only when the caller asks for it.
        if (notifyMsgEnqueued)
            initiateDispatching();
        updateQueueStats();
    }

    public synchronized void restore(List elems)
    {
        int numElements = elems.size();
        Object[] obj = {String.valueOf(numElements), getQueueName()};
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_COUNT"), obj), 3);
        // The BaseQueue returns how many it restored; the rest are logged as expired, so 10 given
        // with 8 restored logs 2.
        int count = m_queue.restore(elems);
        if (count < numElements)
        {
            Object[] obj1 = {String.valueOf(numElements - count), getQueueName()};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("MESSAGES_EXPIRED"), obj1), 3);
        }
        Object[] obj2 = {String.valueOf(count), getQueueName()};
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORED_COUNT"), obj2), 3);
        initiateDispatching();
        updateQueueStats();
    }

    public void clear() throws InterruptedException
    {
        m_queue.clear();
        updateQueueStats();
        // Clearing freed space, so threads waiting for space are woken; clearExpiredMsgs below
        // does the same.
        m_queue.notifySpaceAvailable();
    }

    public synchronized void clearExpiredMsgs() throws InterruptedException
    {
        clearExpiredMsgs(false);
    }

    /**
     * checkRemoteSubscriptionDeletion plays no part here.
     */
    public synchronized void clearExpiredMsgs(boolean checkRemoteSubscriptionDeletion) throws InterruptedException
    {
        m_queue.checkForExpiredMsgs();
        updateQueueStats();
        m_queue.notifySpaceAvailable();
    }

    public void forcedSave()
    {
        m_queue.forcedSave();
    }

    public Object getDequeueLock()
    {
        // Code that locks the returned object holds the same lock as every dequeue and every
        // change to m_unacked and m_deliveries.
        return m_queue;
    }

    public int getTotalEnqueued()
    {
        return m_queue.getCurrentEnqueuedCount();
    }

    public long getTotalSize()
    {
        return m_queue.getCurrentEnqueuedSize();
    }

    protected long getOldestEnqueueTime()
    {
        return m_queue.getMinEnqueueTime();
    }

    public long getPercentageFull()
    {
        // Whole percent of the byte limit, multiplied before dividing so small fills are not cut
        // to zero: 300 of 1000 bytes gives 30000 / 1000 = 30.
        return (m_queue.getCurrentEnqueuedSize() * 100) / m_queue.getMaxQueueSizeInBytes();
    }

    public long getMaxQueueSizeInBytes()
    {
        return m_queue.getMaxQueueSizeInBytes();
    }

    public void setMaxQueueSizeInBytes(long max)
    {
        m_queue.setMaxQueueSizeInBytes(max);
    }

    public int getMaxQueueSizeInKiloBytes()
    {
        return m_queue.getMaxQueueSizeInKiloBytes();
    }

    public void setMaxQueueSizeInKiloBytes(int max)
    {
        m_queue.setMaxQueueSizeInKiloBytes(max);
    }

    public int getSaveThresholdInKiloBytes()
    {
        return m_queue.getSaveThresholdInKiloBytes();
    }

    public void setSaveThresholdInKiloBytes(int threshold)
    {
        m_queue.setSaveThresholdInKiloBytes(threshold);
    }

    /**
     * These counts use this object's monitor, not m_queue's.
     */
    public synchronized int getNonDelayableReceiverCount()
    {
        return m_nonDelayableReceiverCount;
    }

    public synchronized void incrementNonDelayableReceiverCount()
    {
        m_nonDelayableReceiverCount++;
    }

    public synchronized void decrementNonDelayableReceiverCount()
    {
        m_nonDelayableReceiverCount--;
    }

    public boolean isGlobal()
    {
        return m_global;
    }

    public void setGlobal(boolean global)
    {
        m_global = global;
    }

    public boolean isClustered()
    {
        return m_clustered;
    }

    public void setClustered(boolean clustered)
    {
        m_clustered = clustered;
    }

    public boolean isReadOnly()
    {
        return m_readOnly;
    }

    public void setReadOnlyMode(boolean mode)
    {
        m_readOnly = mode;
    }

    public boolean isReadExclusive()
    {
        return m_readExclusive;
    }

    /**
     * openReceiver reads it; receivers already open are left as they are when it changes.
     */
    public void setReadExclusiveMode(boolean mode)
    {
        m_readExclusive = mode;
    }

    public boolean isWriteOnly()
    {
        return m_writeOnly;
    }

    public void setWriteOnlyMode(boolean mode)
    {
        m_writeOnly = mode;
    }

    public boolean isWriteExclusive()
    {
        return m_writeExclusive;
    }

    public void setWriteExclusiveMode(boolean mode)
    {
        m_writeExclusive = mode;
    }

    /** No effect here: the flow control manager holds the senders to a full queue. */
    public void setFlowControl(boolean fc)
    {
    }
}
