package progress.message.broker;

/**
 * What a queue tells of itself.
 */
public interface IQueueInfo
{
    /** Its type (QueueTypeConstants). */
    public int getQueueType();

    public String getQueueName();

    public int getTotalEnqueued();

    /** The bytes of its messages. */
    public long getTotalSize();

    public boolean isGlobal();

    public boolean isClustered();

    public boolean isReadExclusive();

    /** The milliseconds since its oldest message came, 0 if it holds none. */
    public long getOldestMessageAge();
}
