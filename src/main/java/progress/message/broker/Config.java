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

    private Config()
    {
    }
}
