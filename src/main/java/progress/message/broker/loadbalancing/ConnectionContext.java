package progress.message.broker.loadbalancing;

import java.net.Socket;

import progress.message.broker.AgentConnection;
import progress.message.net.ProgressSocket;
import progress.message.zclient.BrokerConnectHandshaker;

/**
 * The broker's context of a top-level connect, for its load balancers: what
 * the client sent, where it connects from, and through which acceptor.
 * setNewBrokerURL records the URL of the broker the client is to connect to
 * instead.
 */
public final class ConnectionContext implements IConnectionContext
{
    private final AgentConnection m_connection;
    private final BrokerConnectHandshaker m_handshaker;
    private final Socket m_socket;
    private String m_newBrokerURL = null;

    public ConnectionContext(AgentConnection connection, BrokerConnectHandshaker handshaker)
    {
        m_connection = connection;
        m_handshaker = handshaker;
        m_socket = connection.getSocket() instanceof ProgressSocket ? ((ProgressSocket) connection.getSocket()).getSocket() : null;
    }

    /** The URL the client connected to; it sends no further client data. */
    public String getClientData()
    {
        return m_handshaker.getURL();
    }

    public String getClientHost()
    {
        return m_connection.getSocket().getRemoteAddress();
    }

    /** 0 where the connection is no network socket of its own (an HTTPS tunnel). */
    public int getClientPort()
    {
        return m_socket == null ? 0 : m_socket.getPort();
    }

    public String getAcceptorName()
    {
        return m_connection.getAcceptorName();
    }

    public void setNewBrokerURL(String brokerURL)
    {
        m_newBrokerURL = brokerURL;
    }

    /** The URL setNewBrokerURL recorded, or null. */
    public String getNewBrokerURL()
    {
        return m_newBrokerURL;
    }

    /** The application id the client connects under. */
    public String getJMSClientID()
    {
        return m_handshaker.getAppId();
    }

    /** The application id up to its "$CONNECTION$", where it has one. */
    public String getConnectID()
    {
        String appId = m_handshaker.getAppId();
        int end = appId.indexOf("$CONNECTION$");
        return end < 0 ? appId : appId.substring(0, end);
    }

    /** null where the connection is no network socket of its own. */
    public String getLocalClientHost()
    {
        return m_socket == null ? null : m_socket.getLocalAddress().getHostAddress();
    }
}
