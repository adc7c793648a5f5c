package progress.message.zclient;

/**
 * A payload queued for sending together with its expiration time.
 */
public interface PayloadWrapper
{
    /** The time (ms since the epoch) after which it is not sent; 0 for never. */
    public long getExpirationTime();
}
