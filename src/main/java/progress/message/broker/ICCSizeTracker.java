package progress.message.broker;

/**
 * The count and size of the messages waiting for a client context.
 */
public interface ICCSizeTracker
{
    /** -1 while they are being counted. */
    public long getMessageCount();

    /** In bytes; -1 while they are being counted. */
    public long getMessageSize();
}
