package progress.message.zclient;

import java.util.Date;

import progress.message.net.https.client.tunnel.HttpsClientSocket;

/**
 * Settings of the client library and its log.
 */
public final class SessionConfig
{
    private static final int LEVEL_SEVERE = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;

    private static final String[] LEVEL_NAMES = {"", "SEVERE", "WARNING", "INFO"};

    private static final String CLIENT_PREFIX = "$CLIENT$.";
    private static final String DIRECTED_PREFIX = "$DIRECTED$.";
    private static final String ADMIN_PREFIX = "$ISYS.ADMIN.";

    /** Whether the library traces its message processing. */
    public static boolean DEBUG = false;

    /** Whether the library runs inside the broker, for its internal connections. */
    public static volatile boolean IN_BROKER = false;

    /** Set when the broker the library runs in is stopping. */
    public static volatile boolean BROKER_EXITING = false;

    /** The routing node that stands for the node of a routing connection of HTTP type that a URL names. */
    public static final String SONIC_HTTP = "HTTP";

    /**
     * The class of the key stores that KeyStore.newStore makes.
     */
    public static final String KEY_STORE_CLASS = "progress.message.security.keystore.JDKKeyStore";

    /**
     * The settings of connections tunneled over HTTPS, from the JVM's
     * system properties that HttpsClientSocket's HTTPS_PARAM_ constants name:
     * with proxy authentication the tunnel goes through the JDK's HTTPS
     * handler, and so through the proxy of https.proxyHost and
     * https.proxyPort, answering it with the username and password, or
     * through the named java.net.Authenticator.
     */
    public static boolean HTTPS_TUNNELING_PROXY_AUTHENTICATION = Boolean.getBoolean(HttpsClientSocket.HTTPS_PARAM_PROXY_AUTHENTICATION);
    public static String HTTPS_TUNNELING_PROXY_HOST = System.getProperty("https.proxyHost");
    public static String HTTPS_TUNNELING_PROXY_USERNAME = System.getProperty(HttpsClientSocket.HTTPS_PARAM_PROXY_USERNAME);
    public static String HTTPS_TUNNELING_PROXY_PASSWORD = System.getProperty(HttpsClientSocket.HTTPS_PARAM_PROXY_PASSWORD);
    public static String HTTPS_TUNNELING_PROXY_AUTHENTICATOR = System.getProperty(HttpsClientSocket.HTTPS_PARAM_PROXY_AUTHENTICATOR);
    /** The older name of the authenticator setting: https.proxyAuthenticator. */
    public static String HTTPS_TUNNELING_PROXY_AUTHENTICATOR_DEPRECATED = System.getProperty("https.proxyAuthenticator");
    /** The class of the HostnameVerifier to install, or null. */
    public static String HTTPS_TUNNELING_HOSTNAME_VERIFIER = System.getProperty(HttpsClientSocket.HTTPS_PARAM_HOSTNAME_VERIFIER);
    /** Whether to take any host name for the one in the broker's certificate. */
    public static boolean HTTPS_TUNNELING_USE_ANY_HOSTNAME_VERIFIER = Boolean.getBoolean(HttpsClientSocket.HTTPS_PARAM_USE_ANY_HOSTNAME_VERIFIER);

    private SessionConfig()
    {
    }

    /**
     * The prefix of the subjects the broker sends a client's notices on.
     */
    public static String getClientPrefix()
    {
        return CLIENT_PREFIX;
    }

    /** The prefix of the subjects of the administrative requests to the connection of user uid (or null) and application appid. */
    public static String getAdminPrefix(String uid, String appid)
    {
        return ADMIN_PREFIX + (uid == null || uid.length() == 0 ? "" : uid + ".") + appid;
    }

    /**
     * The subject of the messages directed to the client clientId alone.
     */
    public static String getDirectedSubject(long clientId)
    {
        return DIRECTED_PREFIX + clientId;
    }

    /**
     * The subject of the messages directed to the application appid of the
     * user uid at the broker brokerUid of collective (null for none), under
     * the given name.
     */
    public static String getDirectedSubject(String uid, String appid, String collective, String brokerUid, String name)
    {
        return DIRECTED_PREFIX + (collective == null ? "" : collective + ".") + brokerUid + "." + uid + "." + appid + "." + name;
    }

    /**
     * The client that a directed subject names, or -1 if subject is not
     * directed.
     */
    public static long getDirectedClientId(String subject)
    {
        if (subject == null || !subject.startsWith(DIRECTED_PREFIX))
            return -1;
        try
        {
            return Long.parseLong(subject.substring(DIRECTED_PREFIX.length()));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * The application id that names the durable subscription name of the
     * client clientId; a connection consumer's is kept apart from a session
     * consumer's of the same name.
     */
    public static String createDurableAppid(String clientId, String name, boolean connectionConsumer)
    {
        return (connectionConsumer ? "$DURABLE$$CC$" : "$DURABLE$") + clientId + "$" + name;
    }

    /**
     * Whether appId is the application id of a non-durable subscriber's
     * connection, as the MQTT front end gives its consumers.
     */
    public static boolean isNonDurableSubscriber(String appId)
    {
        return appId != null && appId.startsWith("$NONDURABLE$");
    }

    /**
     * Whether subject is one of the broker's own: its name starts with '$'
     * (client notices, directed subjects).
     */
    public static boolean isSystemSubject(ISubject subject)
    {
        return subject.getSubjectString().startsWith("$");
    }

    /**
     * The connect id of a subscriber's application id of the form "connect
     * id$CONNECTION$...".
     *
     * @exception IllegalArgumentException if appId is not of that form
     */
    public static String getConnectIDFromSubscriberAppid(String appId)
    {
        int end = appId == null ? -1 : appId.indexOf("$CONNECTION$");
        if (end < 0)
            throw new IllegalArgumentException(appId + " names no connection");
        return appId.substring(0, end);
    }

    public static int getLevelSevere()
    {
        return LEVEL_SEVERE;
    }

    public static int getLevelWarning()
    {
        return LEVEL_WARNING;
    }

    public static int getLevelInfo()
    {
        return LEVEL_INFO;
    }

    public static void logMessage(String msg, int level)
    {
        String name = level > 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : "TRACE";
        System.err.println("[" + new Date() + "] (" + name + ") " + msg);
    }

    public static void logMessage(Exception e, int level)
    {
        logMessage(e.toString(), level);
    }
}
