package progress.message.jclient;

/**
 * The JMS delivery modes and the broker's own: a DISCARDABLE message may be
 * dropped when its consumer falls behind.
 */
public final class DeliveryMode implements javax.jms.DeliveryMode
{
    public static final int DISCARDABLE = 3;

    private DeliveryMode()
    {
    }
}
