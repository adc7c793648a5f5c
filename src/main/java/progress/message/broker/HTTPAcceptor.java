package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.http.server.HttpServerSocket;

/**
 * An acceptor for clients over HTTP (http://): a plain HTTP server, whose
 * requests go to the URL entries its settings name (DIRECT_URLS, each a
 * settings element, HttpConfigInfo).
 */
public class HTTPAcceptor extends Acceptor
{
    public HTTPAcceptor(String name, String url, String externalUrl, String protocol, boolean dynHostBinding,
                        String privateHost, String publicHost, Properties properties)
        throws ESocketConfigException
    {
        super(name, url, externalUrl, protocol, dynHostBinding, privateHost, publicHost, properties);
        m_properties.put("PROTOCOL", "HTTP");
    }

    public void createServerSocket() throws IOException
    {
        m_serverSocket = new HttpServerSocket(m_bindAddr, m_port, m_properties);
    }
}
