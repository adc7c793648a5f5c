/*
 * Stand-in for the wire protocol between the broker's client library and
 * the broker. A client connection's requests (connect, subscribe, publish,
 * acknowledge ...) reach this broker end of its RemotePipeSocket in-process
 * and go straight to the broker's routing, the AgentRegistrar; deliveries go
 * back by call. It keeps what the front ends ask of a connection: its
 * socket, acceptor, listener start and close.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import progress.message.client.Credentials;
import progress.message.client.ENotConnected;
import progress.message.net.ISocket;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;

public class AgentConnection
{
    private ISocket m_socket;
    private long m_socketId;
    private IAcceptor m_acceptor = null;
    private final ArrayList<Long> m_clientIds = new ArrayList<Long>();
    private final ArrayList<Connection> m_topConnections = new ArrayList<Connection>();
    private boolean m_closed = false;

    public AgentConnection(ISocket socket, long socketId)
    {
        m_socket = socket;
        m_socketId = socketId;
    }

    /**
     * The agent connection that a client's socket leads to.
     *
     * @exception ENotConnected if none listens there
     */
    public static AgentConnection getAgentConnection(ISocket clientSocket)
    {
        try
        {
            return ((RemotePipeSocket) clientSocket).getPeerListener();
        }
        catch (IOException e)
        {
            throw new ENotConnected(e.getMessage());
        }
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    public long getSocketId()
    {
        return m_socketId;
    }

    public void setAcceptor(IAcceptor acceptor)
    {
        m_acceptor = acceptor;
    }

    public String getAcceptorName()
    {
        return m_acceptor == null ? null : m_acceptor.getAcceptorName();
    }

    /**
     * Starts taking the requests of the clients on the other end of the
     * socket.
     */
    public void startListener()
    {
        ((RemotePipeSocket) m_socket).listen(this);
    }

    /**
     * Adds what describes this connection to props.
     */
    public void appendConnectionMemberProperties(Map props)
    {
        props.put("Host", m_socket.getRemoteAddress());
        props.put("Acceptor", String.valueOf(getAcceptorName()));
    }

    /**
     * Drops the clients connected through this connection; a top-level client
     * that did not disconnect first hears that the broker dropped it.
     */
    public void close()
    {
        ArrayList<Long> ids;
        ArrayList<Connection> tops;
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            ids = new ArrayList<Long>(m_clientIds);
            tops = new ArrayList<Connection>(m_topConnections);
        }
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        for (int i = 0; i < ids.size(); i++)
            reg.disconnect(ids.get(i), true);
        for (int i = 0; i < tops.size(); i++)
        {
            if (tops.get(i).isConnected())
                tops.get(i).connectionDropped();
        }
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
    }

    // Requests of the client library.

    /**
     * Connects a client; any credentials are taken, as the broker does not
     * authenticate yet.
     */
    public synchronized long connect(Connection connection, String appId, Credentials credentials, long parentId)
    {
        if (m_closed)
            throw new ENotConnected(appId);
        long id = AgentRegistrar.getAgentRegistrar().connect(connection, parentId);
        m_clientIds.add(id);
        if (parentId < 0)
            m_topConnections.add(connection);
        return id;
    }

    public void disconnect(long clientId)
    {
        synchronized (this)
        {
            m_clientIds.remove(Long.valueOf(clientId));
        }
        AgentRegistrar.getAgentRegistrar().disconnect(clientId, false);
    }

    public void setDeliveryStarted(long clientId, boolean started)
    {
        AgentRegistrar.getAgentRegistrar().setDeliveryStarted(clientId, started);
    }

    public boolean isSubscribeAllowed(long clientId, String subject)
    {
        return AgentRegistrar.getAgentRegistrar().isSubscribeAllowed(clientId, subject);
    }

    public long subscribe(long clientId, String subject, String durableName, boolean noLocal)
    {
        return AgentRegistrar.getAgentRegistrar().subscribe(clientId, subject, durableName, noLocal);
    }

    public void unsubscribe(long subscriptionId)
    {
        AgentRegistrar.getAgentRegistrar().unsubscribe(subscriptionId);
    }

    public void publish(long clientId, Envelope envelope)
    {
        AgentRegistrar.getAgentRegistrar().publish(clientId, envelope);
    }

    public void acknowledge(long subscriptionId, long deliveryId)
    {
        AgentRegistrar.getAgentRegistrar().acknowledge(subscriptionId, deliveryId);
    }
}
