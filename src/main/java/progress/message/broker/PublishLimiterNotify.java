package progress.message.broker;

/**
 * What is notified once a remote broker that was not ready may be sent to
 * again.
 */
public class PublishLimiterNotify
{
    private final Object m_target;

    public PublishLimiterNotify(Object target)
    {
        m_target = target;
    }

    /** The object to synchronize on and notify. */
    public Object getNotifyTarget()
    {
        return m_target;
    }
}
