package progress.message.broker;

/**
 * The agent of a temporary queue: the queue ends when the client that
 * created it ends.
 */
public class AgentTemporaryQueue extends AgentAdministrativelyCreatedQueue
{
    private long m_ownerId = -1;

    public AgentTemporaryQueue(String qName, TemporaryQueue tq, AgentRegistrar reg)
    {
        super(qName, tq, reg);
    }

    public int getQueueType()
    {
        return QueueTypeConstants.TEMPORARY_QUEUE;
    }

    /** The client that created it, -1 for none. */
    public long getOwnerId()
    {
        return m_ownerId;
    }

    void setOwnerId(long clientId)
    {
        m_ownerId = clientId;
    }
}
