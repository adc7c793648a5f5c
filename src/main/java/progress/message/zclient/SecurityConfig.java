package progress.message.zclient;

/**
 * Texts of the security errors that clients and brokers report.
 */
public final class SecurityConfig
{
    public static final String ERRMSG_ANONYMOUS_CONNECTION = "Anonymous connections are not allowed by the broker's security policy";

    public static final String ERMSG_BROKER_AUTHINIT = "The broker's authentication service could not be initialized";

    public static final String ERRMSG_UNKNOWN_PERMISSION = "Unknown permission";

    private SecurityConfig()
    {
    }
}
