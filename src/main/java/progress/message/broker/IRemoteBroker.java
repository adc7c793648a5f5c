package progress.message.broker;

/**
 * A remote broker that the routing queue forwards messages to, through its
 * pending queue.
 */
public interface IRemoteBroker
{
    /** The name of its pending queue on the routing queue. */
    public String getPendingQueueName();

    /** Whether it is a neighbor of the broker's collective. */
    public boolean isNeighbor();

    public boolean isConnected();

    /** Whether it is reached over HTTP (an HttpRemoteBroker). */
    public boolean isHttp();

    /** Whether it may be sent to now; notifyLimiter hears when it may, if not. */
    public boolean isOkToSend(PublishLimiterNotify notifyLimiter);

    /** Drops its record of the sent messages that expired. */
    public void expireSent();
}
