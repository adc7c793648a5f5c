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

    private Config()
    {
    }
}
