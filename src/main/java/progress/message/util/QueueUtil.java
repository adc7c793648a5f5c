package progress.message.util;

/**
 * Names of queues.
 */
public final class QueueUtil
{
    private QueueUtil()
    {
    }

    /**
     * The subject under which the security of the queue queueName is set:
     * the name with the prefix $Q., as order gives $Q.order.
     */
    public static String queueNameToSecSubject(String queueName)
    {
        return "$Q." + queueName;
    }
}
