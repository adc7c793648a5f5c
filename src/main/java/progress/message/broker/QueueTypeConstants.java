/*
 * Integer codes for the kinds of queue, 0 through 6, each distinct, so a queue's type can be
 * compared against them.
 */
package progress.message.broker;

/**
 * The types of queues (IQueueFactory, IAgentQueue.getQueueType).
 */
public interface QueueTypeConstants
{
    public static final int ADMINISTRATIVELY_CREATED_QUEUE = 0;
    public static final int TEMPORARY_QUEUE = 1;
    public static final int PENDING_QUEUE = 2;
    public static final int DEAD_MESSAGE_QUEUE = 3;
    public static final int ROUTING_QUEUE = 4;
    public static final int HTTP_DIRECT_TEMPORARY_QUEUE = 5;
    public static final int DELAYED_DELIVERY_QUEUE = 6;
}
