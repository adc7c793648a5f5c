package progress.message.zclient;

import java.net.MalformedURLException;

import progress.message.client.prAccessor;

/**
 * A broker's URL: [tcp://]host:port, or https://host:port for a connection
 * tunneled over HTTPS.
 */
public class BrokerURL
{
    private String m_protocol = "tcp";
    private String m_host;
    private int m_port;

    /**
     * @exception MalformedURLException if url is not of that form
     */
    public BrokerURL(String url) throws MalformedURLException
    {
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme >= 0)
        {
            m_protocol = rest.substring(0, scheme).toLowerCase();
            rest = rest.substring(scheme + 3);
        }
        // The last colon is taken, so a host that has colons itself, as in a:b:2506, keeps them.
        int colon = rest.lastIndexOf(':');
        try
        {
            // A wrong protocol, a missing colon or an empty host (colon at 0) takes the bad-port
            // path, so each ends in the same MalformedURLException.
            if (!(m_protocol.equals("tcp") || m_protocol.equals("https")) || colon <= 0)
                throw new NumberFormatException();
            m_port = Integer.parseInt(rest.substring(colon + 1));
        }
        catch (NumberFormatException e)
        {
            throw new MalformedURLException(prAccessor.getString("BAD_BROKER_URL") + url);
        }
        m_host = rest.substring(0, colon);
    }

    public String getBrokerHostName()
    {
        return m_host;
    }

    /** tcp or https. */
    public String getBrokerProtocol()
    {
        return m_protocol;
    }

    public int getBrokerPort()
    {
        return m_port;
    }

    public String toString()
    {
        return m_protocol + "://" + m_host + ":" + m_port;
    }
}
