package progress.message.broker;

/**
 * A named listening end point of the broker, reached at its URL.
 */
public abstract class Acceptor
{
    protected String m_name;
    protected String m_url;
    protected String m_externalUrl;

    public String getAcceptorName()
    {
        return m_name;
    }

    public String getURL()
    {
        return m_url;
    }

    /**
     * The URL that clients outside a proxy or NAT use, or null if it is the
     * URL itself.
     */
    public String getExternalURL()
    {
        return m_externalUrl;
    }
}
