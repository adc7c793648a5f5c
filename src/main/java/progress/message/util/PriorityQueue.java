package progress.message.util;

/**
 * A FIFO queue per priority, the highest priority dequeued first.
 *
 * All elements stand in one doubly linked list, separated by tokens:
 * m_queueEnd[p] is the token that ends the elements of priority p, and
 * m_queueEnd[p + 1] the token ahead of them. The list runs from
 * m_queueEnd[m_numPriorities] (the head) through the highest priority down to
 * m_queueEnd[0] (the tail).
 */
public class PriorityQueue
{
    protected int m_numPriorities;
    protected PriorityQueueToken[] m_queueEnd;
    protected int m_size;

    public PriorityQueue(int numPriorities)
    {
        m_numPriorities = numPriorities;
        m_queueEnd = new PriorityQueueToken[numPriorities + 1];
        for (int i = 0; i <= numPriorities; i++)
            m_queueEnd[i] = new PriorityQueueToken();
        for (int i = numPriorities; i > 0; i--)
        {
            m_queueEnd[i].m_next = m_queueEnd[i - 1];
            m_queueEnd[i - 1].m_prev = m_queueEnd[i];
        }
    }

    /**
     * Appends obj to the queue of priority prio; a priority out of range is
     * taken as the nearest one in range.
     */
    public synchronized void enqueue(Object obj, int prio)
    {
        link(obj, m_queueEnd[inRange(prio)]);
    }

    /**
     * Puts obj at the head of the queue of priority prio, ahead of what
     * waits there.
     */
    public synchronized void enqueueFirst(Object obj, int prio)
    {
        link(obj, m_queueEnd[inRange(prio) + 1].m_next);
    }

    private int inRange(int prio)
    {
        return prio < 0 ? 0 : prio >= m_numPriorities ? m_numPriorities - 1 : prio;
    }

    private void link(Object obj, PriorityQueueElement next)
    {
        PriorityQueueElement el = new PriorityQueueElement(obj);
        el.m_prev = next.m_prev;
        el.m_next = next;
        next.m_prev.m_next = el;
        next.m_prev = el;
        m_size++;
        notifyAll();
    }

    /**
     * An estimate of the memory one queued element takes, in bytes.
     */
    public static int getPriorityQueueElementSize()
    {
        return MemoryUtil.estimateBaseSize(PriorityQueueElement.class);
    }

    /**
     * Removes and returns the first element of the highest priority, or null
     * if the queue is empty.
     */
    public synchronized Object dequeue()
    {
        PriorityQueueElement el = m_queueEnd[m_numPriorities].m_next;
        while (el instanceof PriorityQueueToken)
        {
            if (el == m_queueEnd[0])
                return null;
            el = el.m_next;
        }
        deleteElem(el);
        return el.getPayload();
    }

    /**
     * Like dequeue, but waits for an element while the queue is empty.
     */
    public synchronized Object dequeueWait() throws InterruptedException
    {
        while (m_size == 0)
            wait();
        return dequeue();
    }

    public synchronized boolean isEmpty()
    {
        return m_size == 0;
    }

    /**
     * Unlinks el, which must be an element of this queue.
     */
    protected synchronized void deleteElem(PriorityQueueElement el)
    {
        el.m_prev.m_next = el.m_next;
        el.m_next.m_prev = el.m_prev;
        el.m_next = null;
        el.m_prev = null;
        m_size--;
    }

    public static class PriorityQueueElement
    {
        public PriorityQueueElement m_next;
        public PriorityQueueElement m_prev;
        private Object m_payload;

        PriorityQueueElement(Object payload)
        {
            m_payload = payload;
        }

        public Object getPayload()
        {
            return m_payload;
        }
    }

    /**
     * Marks the boundary between two priorities; it carries no payload.
     */
    public static class PriorityQueueToken extends PriorityQueueElement
    {
        PriorityQueueToken()
        {
            super(null);
        }
    }
}
