package progress.message.broker;

/**
 * The routing queue: the messages on their way to queues of other routing nodes.
 */
public class RoutingQueue extends BaseQueue
{
    public RoutingQueue(String qName, int numPriorities, int maxSize, ISavableQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }
}
