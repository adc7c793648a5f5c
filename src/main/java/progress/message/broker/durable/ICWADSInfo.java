package progress.message.broker.durable;

import progress.message.zclient.Label;

/**
 * What one broker of a collective tells the others of a durable
 * subscription: the subscription, and the brokers it is active on, was
 * active on before and restores from, each as a broker's user and app id,
 * CWADSMessageHandler.CWADS_INACTIVE for none.
 */
public interface ICWADSInfo
{
    /** The event (CWADSMessageHandler.CWADS_*). */
    public int getType();

    /** The durable subscription's client id, the same on each broker. */
    public long getId();

    public String getUid();

    public String getAppid();

    public String getSubject();

    public String getSelector();

    public boolean getSelectorAtBroker();

    public Label getLabel();

    public long getTTE();

    /** The subscription's creation time. */
    public long getTimestamp();

    public boolean getDurableSMO();

    public boolean getIsResumable();

    /** The root client of the client that holds it at the sender, -1 if none does. */
    public long getRootClientId();

    public String getActiveUid();

    public String getActiveAppid();

    public String getPreviousUid();

    public String getPreviousAppid();

    /** The client id of the broker it restores from, -1 for none. */
    public long getRestoringBrokerId();

    public String getSenderUid();

    public String getSenderAppid();
}
