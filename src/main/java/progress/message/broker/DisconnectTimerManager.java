package progress.message.broker;

/**
 * The timers that disconnect durable subscriptions whose clients stay away;
 * this broker starts none.
 */
public final class DisconnectTimerManager
{
    /** Whether the timer of the client id ran out, or it has none. */
    public boolean outOfTime(long id)
    {
        return true;
    }

    public void cancel(IClientContext cc)
    {
    }
}
