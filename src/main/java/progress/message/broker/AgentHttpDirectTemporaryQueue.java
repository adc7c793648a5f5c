package progress.message.broker;

/**
 * The agent of a temporary queue of the direct HTTP transport, which makes
 * its own queue.
 */
public class AgentHttpDirectTemporaryQueue extends AgentTemporaryQueue
{
    public AgentHttpDirectTemporaryQueue(String qName, AgentRegistrar reg)
    {
        super(qName, (TemporaryQueue) QueueFactory.getQueueFactory().createQueue(QueueTypeConstants.TEMPORARY_QUEUE, qName,
                                                                               Config.QUEUE_MAX_SIZE), reg);
    }

    public int getQueueType()
    {
        return QueueTypeConstants.HTTP_DIRECT_TEMPORARY_QUEUE;
    }
}
