package progress.message.zclient;

/**
 * A subscription of a connection, as the broker registered it.
 */
public class Subscription
{
    private ISubject m_subject;
    private long m_id;

    public Subscription(ISubject subject, long id)
    {
        m_subject = subject;
        m_id = id;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public long getId()
    {
        return m_id;
    }
}
