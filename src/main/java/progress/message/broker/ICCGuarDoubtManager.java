package progress.message.broker;

/**
 * Keeps, for an exactly-once client, the messages whose delivery is in
 * doubt.
 */
public interface ICCGuarDoubtManager
{
    /** The message msgId was restored from the store for the client. */
    public void addRestoredFromDb(long msgId);
}
