package progress.message.broker;

/**
 * The broker's settings. BrokerComponent fills them from the broker's
 * configuration at start; the others keep their defaults.
 */
public final class Config
{
    /** The broker's name. */
    public static String BROKER_NAME = "Broker1";

    /** Whether the broker is one of a fault tolerant (replicated) pair. */
    public static boolean REPLICATED = false;

    /** Milliseconds a new connection has for its handshakes. */
    public static int BROKER_CONNECT_TIMEOUT = 30000;

    /** Bounds and initial sizes of a connection's read and write buffers, in bytes. */
    public static int MAX_SEND_IO_BUFFER_SIZE = 65536;
    public static int MIN_SEND_IO_BUFFER_SIZE = 1024;
    public static int INITIAL_SEND_IO_BUFFER_SIZE = 8192;
    public static int MAX_RCV_IO_BUFFER_SIZE = 65536;
    public static int MIN_RCV_IO_BUFFER_SIZE = 1024;
    public static int INITIAL_RCV_IO_BUFFER_SIZE = 8192;

    /** Milliseconds that closing an MQTT session's connection waits for deliveries under way. */
    public static int MQTT_DELIVERY_TIMEOUT = 5000;

    /** Whether clients must authenticate, and what they do is checked against the access control lists. */
    public static boolean ENABLE_SECURITY = false;

    /** Whether the broker is one of a collective of brokers. */
    public static boolean ENABLE_INTERBROKER = false;

    /** Whether messages past a subscriber's queue limit go to disk, with a notification, and discardable ones too. */
    public static boolean FLOW_TO_DISK = false;
    public static boolean FLOW_TO_DISK_NOTIFY = true;
    public static boolean FLOW_TO_DISK_DISCARDABLE = false;

    /** Whether restored messages are checked against the access control lists. */
    public static boolean ENABLE_ACL_CHECK_AT_RESTORE = false;

    /** Whether messages get the publisher's user name as JMSXUserID (only with security). */
    public static boolean SET_JMSXUSERID = false;

    /** Whether message interception is enabled. */
    public static boolean LG_ENABLE = false;

    private Config()
    {
    }
}
