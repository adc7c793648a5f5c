package progress.message.broker;

/**
 * Creates the queues of each type (QueueTypeConstants).
 */
public interface IQueueFactory
{
    /**
     * @param maxSize in kilobytes
     * @return the queue's agent, or null for a type without one
     */
    public IAgentQueue createAgentQueue(int qType, String qname, int maxSize);

    /** @return the queue, or null for a type without one */
    public BaseQueue createQueue(int qType, String qname, int maxSize);
}
