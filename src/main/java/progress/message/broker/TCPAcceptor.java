/*
 * Sets up a TCP acceptor in two steps. The constructor passes the listening settings to the base
 * class with protocol "tcp", marks the properties with PROTOCOL=TCP and picks the socket factory
 * by m_protocol. createServerSocket, which needs that factory, later opens the listening socket
 * with port, backlog and bind address.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressSocketFactory;

/**
 * An acceptor for the clients of the broker's own client library over TCP.
 */
public class TCPAcceptor extends Acceptor
{
    public TCPAcceptor(String name, String url, String externalUrl, boolean dynHostBinding, String privateHost,
                       String publicHost, Properties properties)
        throws ESocketConfigException
    {
        super(name, url, externalUrl, "tcp", dynHostBinding, privateHost, publicHost, properties);
        m_properties.put("PROTOCOL", "TCP");
        m_socketFactory = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(m_protocol));
    }

    public void createServerSocket() throws IOException
    {
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog, m_bindAddr, m_properties);
    }
}
