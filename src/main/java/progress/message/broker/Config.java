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

    /** The directory of the recovery log and the message store; null for a new temporary one. */
    public static String DATA_DIR = null;

    /** How many stored messages a restore takes from the store at a time; 0 for 400. */
    public static int RESTORE_MSGS_COUNT = 400;

    /** The bytes a client's out queue holds before flow to disk or the publisher's hold sets in; 0 for no limit. */
    public static int OUT_QUEUE_SIZE = 1024 * 1024;

    /** Whether messages past a client's out queue limit go to disk instead of holding their publisher. */
    public static boolean FLOW_TO_DISK = false;

    /** The guaranteed messages sent to a client and not yet acknowledged. */
    public static final class GUAR_QUEUE
    {
        /** The bytes of them a client may have, and so the bytes a restore leaves in doubt. */
        public static int SIZE = 64 * 1024;

        private GUAR_QUEUE()
        {
        }
    }

    /** Whether clients must authenticate, and what they do is checked against the access control lists. */
    public static boolean ENABLE_SECURITY = false;

    /** Whether the broker is one of a collective of brokers. */
    public static boolean ENABLE_INTERBROKER = false;

    /** Whether flow to disk notifies, and takes discardable messages too. */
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
