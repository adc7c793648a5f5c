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

    /**
     * The property under which a message carries its JMS body type: a
     * constant of progress.message.jclient.Message.
     */
    public static final String BODY_TYPE = "JMS_BodyType";

    /** The JMS body type, 0 if none is given. */
    public default int getBodyType()
    {
        Object type = getProperty(BODY_TYPE);
        return type instanceof Integer ? (Integer) type : 0;
    }

    /** The property name, or null. */
    public default Object getProperty(String name)
    {
        return getProperties().get(name);
    }
}
