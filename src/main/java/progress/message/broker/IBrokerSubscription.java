package progress.message.broker;

/**
 * A subscription as the ExpirationQueue keeps it until it expires.
 */
public interface IBrokerSubscription
{
    /** The time it ends (ms since the epoch), 0 for never. */
    public long getTTE();

    /** Its place in the expiration queue, -1 while it is in none. */
    public int getExpQIndex();

    public void setExpQIndex(int index);

    /** The time it is kept in the expiration queue under. */
    public long getExpQKey();

    public void setExpQKey(long key);
}
