package progress.message.zclient;

/**
 * A subscription of a connection, as the broker registered it.
 */
public class Subscription
{
    private long m_id;

    public Subscription(long id)
    {
        m_id = id;
    }

    public long getId()
    {
        return m_id;
    }
}
