package progress.message.broker;

/**
 * The dead message queue: the messages that could not be delivered, with the
 * reason why.
 */
public class DeadMessageQueue extends BaseQueue
{
    public DeadMessageQueue(String qName, int numPriorities, int maxSize, ISavableQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }
}
