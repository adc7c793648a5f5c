package progress.message.util;

import progress.message.zclient.SessionConfig;

/**
 * Names of queues, and of the subjects of their notices.
 */
public final class QueueUtil
{
    /** Parts a pending queue browser's selector: the pending queue's name, then the message selector, if any. */
    private static final char BROWSER_SELECTOR_SEPARATOR = '|';

    private QueueUtil()
    {
    }

    /**
     * The subject under which the security of the queue queueName is set:
     * the name with the prefix $Q., as order gives $Q.order.
     */
    public static String queueNameToSecSubject(String queueName)
    {
        return "$Q." + queueName;
    }

    /**
     * The subject of the notice name (queueEmpty, queueNotEmpty, endOfBrowse)
     * that the broker sends the clients of user uid and application appid
     * about their queue receivers and browsers: a client notice subject,
     * $CLIENT$.uid.appid.name.
     */
    public static String getQueueClientSubject(String uid, String appid, String name)
    {
        return SessionConfig.getClientPrefix() + uid + "." + appid + "." + name;
    }

    /** The name of the pending queue that a pending queue browser's selector names. */
    public static String getBrowserPendingQueueName(String selector)
    {
        int i = selector.indexOf(BROWSER_SELECTOR_SEPARATOR);
        return i < 0 ? selector : selector.substring(0, i);
    }

    /** The message selector of a pending queue browser's selector, or null. */
    public static String getBrowserMessageSelector(String selector)
    {
        int i = selector.indexOf(BROWSER_SELECTOR_SEPARATOR);
        return i < 0 || i == selector.length() - 1 ? null : selector.substring(i + 1);
    }
}
