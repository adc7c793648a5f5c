package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;

/**
 * A priority queue whose payloads may expire: getExpiredMsgs takes out those
 * that isMsgExpired finds expired. A precheck, if set, may expire a message
 * for reasons of its own.
 */
public abstract class ExpirationPriorityQueue extends PriorityQueue
{
    protected IExpirePrecheck m_precheck = null;

    public ExpirationPriorityQueue(int numPriorities)
    {
        super(numPriorities);
    }

    public synchronized void setExpirePrecheck(IExpirePrecheck precheck)
    {
        m_precheck = precheck;
    }

    public abstract boolean isMsgExpired(Object el);

    protected boolean checkForExpiredMsg(PriorityQueue.PriorityQueueElement el)
    {
        return isMsgExpired(el.getPayload());
    }

    /**
     * Appends obj to the queue of priority prio.
     *
     * @param notify no effect here: waiting dequeuers are always woken
     */
    public void enqueue(Object obj, int prio, boolean notify)
    {
        enqueue(obj, prio);
    }

    /**
     * Puts obj at the head of the queue of priority pushPrio, so that it
     * goes ahead of what waits there; prio is its own priority.
     *
     * @param notify no effect here: waiting dequeuers are always woken
     */
    public void enqueuePriorityPush(Object obj, int prio, int pushPrio, boolean notify)
    {
        enqueueFirst(obj, pushPrio);
    }

    /**
     * Takes the first element of the highest priority at or above prio.
     *
     * @return its payload, or null if there is none
     */
    public synchronized Object dequeueAtOrAbove(int prio)
    {
        for (int p = m_numPriorities - 1; p >= prio && p >= 0; p--)
        {
            Object obj = dequeue(p);
            if (obj != null)
                return obj;
        }
        return null;
    }

    /**
     * Takes the first element of priority prio.
     *
     * @return its payload, or null if there is none
     */
    public synchronized Object dequeue(int prio)
    {
        PriorityQueueElement el = m_queueEnd[prio + 1].m_next;
        if (el instanceof PriorityQueueToken)
            return null;
        deleteElem(el);
        return el.getPayload();
    }

    /**
     * Takes out the expired elements; the size of each expired mgram comes
     * off limiter.
     *
     * @return their payloads
     */
    public synchronized Vector getExpiredMsgs(PrioQueueLimiter limiter)
    {
        Vector expired = new Vector();
        for (int p = 0; p < m_numPriorities; p++)
        {
            PriorityQueueElement el = m_queueEnd[p + 1].m_next;
            while (!(el instanceof PriorityQueueToken))
            {
                PriorityQueueElement next = el.m_next;
                if (checkForExpiredMsg(el))
                {
                    deleteElem(el);
                    expired.add(el.getPayload());
                    if (el.getPayload() instanceof IMgram)
                        limiter.add(-((IMgram) el.getPayload()).getLimiterSize(), p);
                }
                el = next;
            }
        }
        return expired;
    }
}
