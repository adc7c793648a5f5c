package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocketFactory;

/**
 * An acceptor for the clients of the broker's own client library over HTTPS:
 * its server socket is an HTTPS server whose tunnel hands it the
 * connections. Its settings name the server's certificate chain and key
 * (SSL_CERTIFICATE_CHAIN, SSL_PRIVATE_KEY, SSL_PRIVATE_KEY_PASSWORD), and
 * SSL_CLIENT_AUTHENTICATION, SSL_CA_CERTIFICATES_DIR, SSL_CIPHER_SUITES and
 * SSL_TLS_PREFERRED_PROTOCOLS (a comma separated list).
 */
public class HTTPSAcceptor extends Acceptor
{
    public HTTPSAcceptor(String name, String url, String externalUrl, String protocol, boolean dynHostBinding,
                        String privateHost, String publicHost, Properties properties)
        throws ESocketConfigException
    {
        super(name, url, externalUrl, protocol, dynHostBinding, privateHost, publicHost, properties);
        m_properties.put("PROTOCOL", "HTTPS");
        m_socketFactory = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(m_protocol));
    }

    public void createServerSocket() throws IOException
    {
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog, m_bindAddr, m_properties);
    }
}
