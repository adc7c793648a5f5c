package progress.message.broker;

/**
 * A temporary queue: it lives as long as the client that created it, and
 * keeps no message in the store.
 */
public class TemporaryQueue extends BaseQueue
{
    public TemporaryQueue(String qName, int numPriorities, int maxSize, IQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }
}
