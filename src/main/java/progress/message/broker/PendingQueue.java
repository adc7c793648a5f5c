package progress.message.broker;

/**
 * The queue of the messages waiting for a remote broker.
 */
public class PendingQueue extends BaseQueue
{
    private boolean m_removeFlag = false;

    public PendingQueue(String qName, int numPriorities, int maxSize, ISavableQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }

    /** Marks it as removed from its routing queue: what it holds is to be handled, and it takes nothing more. */
    public synchronized void setRemoveFlag()
    {
        m_removeFlag = true;
    }

    public synchronized boolean getRemoveMessagesFlag()
    {
        return m_removeFlag;
    }
}
