package progress.message.broker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.resources.prMessageFormat;

/**
 * A named listening end point of the broker, reached at its URL
 * (protocol://host:port). A subclass makes its server socket; the
 * AcceptorHolder accepts the connections that arrive on it.
 */
public abstract class Acceptor implements IAcceptor
{
    private static final int BACKLOG = 50;

    protected String m_name;
    protected String m_url;
    protected String m_externalUrl;
    protected String m_protocol;
    protected String m_hostname;
    protected int m_port;
    protected int m_backlog = BACKLOG;
    protected ProgressInetAddress m_bindAddr;
    protected Principal m_principal = null;
    protected Properties m_properties;
    protected ProgressSocketFactory m_socketFactory;
    protected volatile ProgressServerSocket m_serverSocket = null;

    /**
     * @param externalUrl the URL that clients beyond a proxy or NAT use, or
     *        null
     * @param protocol the transport protocol, such as mqtt or mqtts
     * @param dynHostBinding listen on every address of this host, not only on
     *        the URL's host
     * @param privateHost the host name to listen on instead of the URL's, or
     *        null
     * @param publicHost the host name clients use, for the external URL when
     *        none is given, or null
     * @exception ESocketConfigException if the URL is not a valid URL
     */
    public Acceptor(String name, String url, String externalUrl, String protocol, boolean dynHostBinding,
                    String privateHost, String publicHost, Properties properties)
        throws ESocketConfigException
    {
        m_name = name;
        m_url = url;
        m_protocol = protocol;
        m_properties = properties == null ? new Properties() : properties;
        try
        {
            URI uri = new URI(url);
            m_hostname = uri.getHost();
            m_port = uri.getPort();
        }
        catch (Exception e)
        {
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("INVALID_ACCEPTOR_URL"), new Object[] {url, e.getMessage()}));
        }
        if (m_hostname == null || m_port < 0)
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("INVALID_ACCEPTOR_URL"), new Object[] {url, prAccessor.getString("HOST_AND_PORT_NEEDED")}));
        m_externalUrl = externalUrl != null || publicHost == null ? externalUrl : protocol + "://" + publicHost + ":" + m_port;
        if (!dynHostBinding)
        {
            String bindHost = privateHost != null ? privateHost : m_hostname;
            try
            {
                m_bindAddr = new ProgressInetAddress(InetAddress.getByName(bindHost));
            }
            catch (UnknownHostException e)
            {
                throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("UNKNOWN_ACCEPTOR_HOST"), new Object[] {bindHost}));
            }
        }
    }

    public String getAcceptorName()
    {
        return m_name;
    }

    public String getURL()
    {
        return m_url;
    }

    /**
     * The URL that clients beyond a proxy or NAT use, or null if it is the
     * URL itself.
     */
    public String getExternalURL()
    {
        return m_externalUrl;
    }

    public Properties getProperties()
    {
        return m_properties;
    }

    public ProgressServerSocket getServerSocket()
    {
        return m_serverSocket;
    }

    /**
     * Makes the socket this acceptor listens on.
     */
    public abstract void createServerSocket() throws IOException;

    /**
     * Stops listening; connections it accepted stay.
     */
    public void stopAcceptor()
    {
        ProgressServerSocket ss = m_serverSocket;
        m_serverSocket = null;
        try
        {
            if (ss != null)
                ss.close();
        }
        catch (IOException e)
        {
            // closed anyway
        }
    }

    public String toString()
    {
        return m_name + " (" + m_url + ")";
    }
}
