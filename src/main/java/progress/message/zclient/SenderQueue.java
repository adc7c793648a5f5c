package progress.message.zclient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import progress.message.broker.IClientContext;
import progress.message.broker.PublishLimiter;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * The messages waiting to be sent to a client: its out queue, whose bytes
 * an out limiter counts, and the queue messages sent and not yet
 * acknowledged. A publisher that takes the out queue past its limit is held
 * (see PublishLimiter) until the queue goes below the limit again.
 */
public abstract class SenderQueue extends DebugObject
{
    protected OutQueue m_outQueue;
    protected PrioQueueLimiter m_outLimiter;
    protected IndexedList m_pendingQmsgs;
    protected PrioQueueLimiter m_pendingQmsgsLimiter;

    private final HashSet<PublishLimiter> m_heldPublishers = new HashSet<PublishLimiter>();

    /**
     * @param cc the client context whose messages it queues
     * @param localNodeName the name of the broker it runs in
     */
    public SenderQueue(IClientContext cc, OutQueue oq, PrioQueueLimiter outQueueLimiter, IndexedList pendingQmsgs,
                       PrioQueueLimiter pendingQmsgLim, String localNodeName)
    {
        super(null);
        m_outQueue = oq;
        m_outLimiter = outQueueLimiter;
        m_pendingQmsgs = pendingQmsgs;
        m_pendingQmsgsLimiter = pendingQmsgLim;
    }

    public abstract void enqueue(IMgram obj, int prio) throws EMgramFormatError;

    public abstract Object dequeueAtOrAbove(int prio);

    public abstract Object dequeue(int prio);

    /** Takes out and returns the messages that expired. */
    public abstract Vector getExpiredMsgs();

    public abstract boolean isMsgExpired(Object obj);

    public abstract PriorityQueue getOutputQueue();

    public abstract PrioQueueLimiter getOutputQueueLimiter();

    public abstract IndexedList getQueueMsgPendingQueue();

    public abstract String getFlowControlName();

    /**
     * Holds publisher until this queue goes below its limit.
     */
    public synchronized void holdPublisher(PublishLimiter publisher)
    {
        if (m_heldPublishers.add(publisher))
            publisher.hold(this);
    }

    /**
     * Lets go of publisher, held for flow to disk.
     *
     * @param notify whether publisher goes on at once if nothing else holds it
     */
    public void flowToDiskReleaseBlockedPublisher(PublishLimiter publisher, boolean notify)
    {
        release(publisher, notify);
    }

    /**
     * Lets go of publisher, held for database space; this broker holds
     * publishers only by the out queue's limit, so this is the same release.
     */
    public void dbSpaceReleaseBlockedPublisher(PublishLimiter publisher, boolean notify)
    {
        release(publisher, notify);
    }

    /**
     * Lets go of the publishers held by this queue once it is below its
     * limit.
     */
    public void releaseBlockedPublishers()
    {
        ArrayList<PublishLimiter> held;
        synchronized (this)
        {
            if (m_heldPublishers.isEmpty() || m_outLimiter.wouldExceed(0))
                return;
            held = new ArrayList<PublishLimiter>(m_heldPublishers);
        }
        for (int i = 0; i < held.size(); i++)
            release(held.get(i), true);
    }

    private void release(PublishLimiter publisher, boolean notify)
    {
        synchronized (this)
        {
            if (!m_heldPublishers.remove(publisher))
                return;
        }
        publisher.release(this, notify);
    }
}
