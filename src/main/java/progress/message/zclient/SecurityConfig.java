package progress.message.zclient;

import java.nio.charset.StandardCharsets;

/**
 * Texts of the security errors that clients and brokers report, and the
 * secret of the routing challenge.
 */
public final class SecurityConfig
{
    public static final String ERRMSG_ANONYMOUS_CONNECTION = "Anonymous connections are not allowed by the broker's security policy";

    public static final String ERMSG_BROKER_AUTHINIT = "The broker's authentication service could not be initialized";

    public static final String ERRMSG_UNKNOWN_PERMISSION = "Unknown permission";

    /**
     * The secret that both ends of a routing connection hash with the nonce
     * of its challenge.
     */
    public static final byte[] KNOWN_SECRET = "routing node challenge".getBytes(StandardCharsets.US_ASCII);

    private SecurityConfig()
    {
    }
}
