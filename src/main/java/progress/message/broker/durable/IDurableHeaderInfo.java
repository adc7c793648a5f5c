package progress.message.broker.durable;

/**
 * A message stored for a durable subscription, as its browser lists it.
 */
public interface IDurableHeaderInfo
{
    /** Its JMS message id, without "ID:". */
    public String getJMSMessageID();

    public int getPriority();

    /** Its size in the store, in bytes. */
    public int getSize();
}
