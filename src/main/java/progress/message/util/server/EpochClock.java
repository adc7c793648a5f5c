package progress.message.util.server;

/**
 * The broker's clock: milliseconds since the epoch, the unit of message
 * expiration times.
 */
public final class EpochClock
{
    private EpochClock()
    {
    }

    public static long getTime()
    {
        return System.currentTimeMillis();
    }
}
