package progress.message.broker;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

/**
 * What the agents of the queues share: their part in the dispatcher, which
 * hands their messages on, the get requests of their receivers, and their
 * statistics.
 */
public abstract class BaseAgentQueue extends DebugObject implements IAgentQueue
{
    /** The dispatcher while the queue is started, else null. */
    protected volatile Dispatcher m_dispatcher = null;

    protected Statistic m_queueMaxDepthStat;
    protected Statistic m_queueSizeStat;
    protected Statistic m_timeInQueueStat;
    protected final AtomicLong m_messagesReceived = new AtomicLong();
    protected final AtomicLong m_messagesDelivered = new AtomicLong();

    // receiver's client id -> the messages it asked for and did not get yet
    private final LinkedHashMap<Long, Integer> m_requests = new LinkedHashMap<Long, Integer>();

    /**
     * @param debugName null unless it debugs
     */
    protected BaseAgentQueue(String debugName)
    {
        super(debugName);
    }

    protected void initMetrics()
    {
        m_queueMaxDepthStat = new Statistic();
        m_queueSizeStat = new Statistic();
        m_timeInQueueStat = new Statistic();
    }

    /** The queue takes part in dispatcher's rounds. */
    protected void dispatchStartup(Dispatcher dispatcher)
    {
        m_dispatcher = dispatcher;
        dispatcher.register(this);
    }

    protected void dispatchShutdown()
    {
        Dispatcher dispatcher = m_dispatcher;
        m_dispatcher = null;
        if (dispatcher != null)
            dispatcher.unregister(this);
    }

    /** Wakes the dispatcher for this queue. */
    protected void initiateDispatching()
    {
        Dispatcher dispatcher = m_dispatcher;
        if (dispatcher != null)
            dispatcher.routedMessageEnqueued();
    }

    /** The receiver cid asks for count more messages. */
    protected void addRequest(long cid, int count, boolean isRemoteGetRequest)
    {
        synchronized (m_requests)
        {
            Integer n = m_requests.get(cid);
            m_requests.put(cid, (n == null ? 0 : n) + count);
        }
        initiateDispatching();
    }

    /** The receivers with requests, in the order they asked. */
    protected Long[] getRequesters()
    {
        synchronized (m_requests)
        {
            return m_requests.keySet().toArray(new Long[m_requests.size()]);
        }
    }

    /** One message of the requests of cid was given. */
    protected void requestServed(long cid)
    {
        synchronized (m_requests)
        {
            Integer n = m_requests.get(cid);
            if (n == null || n <= 1)
                m_requests.remove(cid);
            else
                m_requests.put(cid, n - 1);
        }
    }

    protected void removeRequests(long cid)
    {
        synchronized (m_requests)
        {
            m_requests.remove(cid);
        }
    }

    /** A queue that takes no receivers opens none: false. */
    public boolean openReceiver(long clientId) throws ParseException, TokenMgrError
    {
        return false;
    }

    public boolean openReceiver(long clientId, String selector) throws ParseException, TokenMgrError
    {
        return false;
    }

    /** When its oldest message came, 0 if it holds none. */
    protected abstract long getOldestEnqueueTime();

    public long getOldestMessageAge()
    {
        long oldest = getOldestEnqueueTime();
        return oldest > 0 ? System.currentTimeMillis() - oldest : 0;
    }

    protected void updateQueueStats()
    {
        updateStatistic(m_queueMaxDepthStat, getTotalEnqueued());
        updateStatistic(m_queueSizeStat, getTotalSize());
    }

    protected void updateQueueRcvdStats(IMgram m)
    {
        m_messagesReceived.incrementAndGet();
    }

    protected void updateQueueDelvStats(IMgram m)
    {
        m_messagesDelivered.incrementAndGet();
    }

    protected void updateStatistic(Statistic stat, long value)
    {
        stat.update(value);
    }

    /** A statistic: how often it was updated, the last value and the greatest. */
    protected static final class Statistic
    {
        private long m_count = 0;
        private long m_last = 0;
        private long m_max = 0;

        synchronized void update(long value)
        {
            m_count++;
            m_last = value;
            m_max = Math.max(m_max, value);
        }
    }
}
