/*
 * Only passes its name, priority count, size limit, save context and debug name on to BaseQueue,
 * adding nothing else.
 */
package progress.message.broker;

/**
 * A queue the broker's settings define.
 */
public class AdministrativelyCreatedQueue extends BaseQueue
{
    public AdministrativelyCreatedQueue(String qName, int numPriorities, int maxSize, ISavableQueueContext ctx, String debugName)
    {
        super(qName, numPriorities, maxSize, ctx, debugName);
    }
}
