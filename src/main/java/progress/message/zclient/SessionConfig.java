package progress.message.zclient;

import java.util.Date;

/**
 * Settings of the client library and its log.
 */
public final class SessionConfig
{
    private static final int LEVEL_SEVERE = 1;
    private static final int LEVEL_WARNING = 2;
    private static final int LEVEL_INFO = 3;

    private static final String[] LEVEL_NAMES = {"", "SEVERE", "WARNING", "INFO"};

    /**
     * The class of the key stores that KeyStore.newStore makes.
     */
    public static final String KEY_STORE_CLASS = "progress.message.security.keystore.JDKKeyStore";

    private SessionConfig()
    {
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
