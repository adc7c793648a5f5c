package progress.message.zclient;

import java.util.Hashtable;

/**
 * The JMS header fields and properties a message carries beside its payload.
 */
public interface ISidebandData
{
    public long getBrokerID();

    public long getConnectionAndLocalID();

    public long getTimestamp();

    public String getCorrelationID();

    public String getType();

    /**
     * The message's properties by name.
     */
    public Hashtable getProperties();

    /** The property name, or null. */
    public default Object getProperty(String name)
    {
        return getProperties().get(name);
    }
}
