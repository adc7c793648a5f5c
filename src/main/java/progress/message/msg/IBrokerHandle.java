package progress.message.msg;

import progress.message.zclient.IMessageProtection;

/**
 * What the broker keeps with an mgram it routes, apart from what travels on
 * the wire: who published it, where it is stored, how much memory it is
 * counted for.
 */
public interface IBrokerHandle
{
    /** The client that published it. */
    public long getSenderID();

    public void setSenderID(long senderID);

    /** Its tracking number in the message store, or -1 if it is not stored. */
    public long getDbTracking();

    public void setDbTracking(long tracking);

    /** Its sequence number in the message store, or -1. */
    public long getSequenceNumber();

    /** The size it is counted for in the broker's memory. */
    public int getTrackedSize();

    public void setTrackedSize(int size);

    /** Whether it was read back from the message store. */
    public boolean isFromDB();

    public void setFromDB(boolean fromDB);

    public void setFromRemoteBroker(boolean fromRemoteBroker);

    /** Marks that it was stored as guaranteed and read back as not, or the reverse. */
    public void setGuarFormatIncorrect(boolean incorrect);

    /** Limits its delivery to the client filterId to the subjects filter lets through. */
    public void addSubjectFilter(Object filterId, Object filter);

    /** The queue it was sent to, or null for a message published to a subject. */
    public String getLocalQueueName();

    public void setLocalQueueName(String queueName);

    /** When it was put on its queue (ms since the epoch), 0 if it is on none. */
    public long getPtpEnqueueTime();

    public void setPtpEnqueueTime(long time);

    /** Whether its body is encrypted with its message key. */
    public boolean isEncrypted();

    /** Decrypts its body with its message key, which mp decrypts. */
    public void decryptMessageWithMessageKey(IMessageProtection mp);

    /** Whether it marks the end of a complete transaction file. */
    public boolean isTxnEOFMarker();
}
