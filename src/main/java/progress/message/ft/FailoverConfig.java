package progress.message.ft;

/**
 * Settings of the replication between the brokers of a fault tolerant
 * pair, and the names of its requests.
 */
public final class FailoverConfig
{
    /** The prefix of the subjects of the replication's requests. */
    private static final String PREFIX = "$FT.";

    /** The subject of the convert request, which starts a replication connection. */
    public static final String CONVERT_SUBJECT = addPrefix("CONVERT");

    /**
     * Milliseconds between the pings on a replication connection; a peer
     * not heard of for FAILURE_DETECTION_TIMEOUT is taken for lost.
     */
    public static final int PING_INTERVAL = 1000;
    public static final int FAILURE_DETECTION_TIMEOUT = 5 * PING_INTERVAL;

    /** Milliseconds between the attempts of a channel to connect to the peer. */
    public static final int CONNECT_RETRY_INTERVAL = 1000;

    private FailoverConfig()
    {
    }

    /** name as the subject of a request of the replication. */
    public static String addPrefix(String name)
    {
        return PREFIX + name;
    }
}
