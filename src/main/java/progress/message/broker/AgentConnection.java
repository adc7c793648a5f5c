package progress.message.broker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import progress.message.net.ISocket;
import progress.message.util.VersionData;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Listener;
import progress.message.zclient.NegotiatedConnectParms;
import progress.message.zclient.Sender;

/**
 * The broker end of a client's socket: its AgentListener reads the
 * requests of the clients connected over it, each on its own channel, and
 * its AgentSender writes their replies and deliveries. A remote broker of
 * another routing node that connected as a client makes it a routing
 * connection (setRemoteBroker).
 */
public class AgentConnection extends BaseConnection
{
    private long m_socketId;
    private IAcceptor m_acceptor = null;
    private final AgentSender m_sender;
    private final AgentListener m_listener;
    // channel -> client id
    private final HashMap<Integer, Long> m_clients = new HashMap<Integer, Long>();
    private boolean m_closed = false;
    // the client through which a remote broker routes, or -1
    private volatile long m_remoteBrokerId = -1;
    private NegotiatedConnectParms m_connectParms = null;
    private VersionData m_partnerProductVersion = null;

    public AgentConnection(ISocket socket, long socketId) throws IOException
    {
        m_socket = socket;
        m_socketId = socketId;
        m_sender = new AgentSender("AgentSender", this);
        m_listener = new AgentListener("AgentListener", this);
    }

    /**
     * A connection without a socket yet, whose subclass keeps the sockets it
     * takes, with their senders and listeners.
     */
    protected AgentConnection()
    {
        m_sender = null;
        m_listener = null;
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

    public Listener getListener()
    {
        return m_listener;
    }

    public Sender getSender()
    {
        return m_sender;
    }

    public AgentListener getAgentListener()
    {
        return m_listener;
    }

    public AgentSender getAgentSender()
    {
        return m_sender;
    }

    /**
     * Starts taking the requests of the clients on the other end of the
     * socket; over an in-process pipe they are handed to the listener, and
     * the sender starts at once, for the deliveries.
     */
    public void startListener()
    {
        if (!(m_socket instanceof RemotePipeSocket))
            m_listener.start();
        else
            m_sender.start();
    }

    synchronized void addClient(int channel, long clientId)
    {
        m_clients.put(channel, clientId);
    }

    synchronized void removeClient(int channel)
    {
        m_clients.remove(channel);
    }

    /**
     * The client clientId, who is csc, connected on channel, over a
     * connection that another one connected (a broker of the collective).
     */
    public void connectSuccess(int channel, ClientSecurityContext csc, long clientId)
    {
        addClient(channel, clientId);
    }

    /** Checks the limits of the connections of the application appid: this broker sets none. */
    public void checkLimits(int channel, String appid, ClientSecurityContext csc)
    {
    }

    /** What its client agreed with the broker at the connect, for a connection that goes on from another. */
    public void setNegotiatedConnectParms(NegotiatedConnectParms parms)
    {
        m_connectParms = parms;
    }

    public void setPartnerProductVersion(VersionData version)
    {
        m_partnerProductVersion = version;
    }

    /** The client connected on channel, or -1. */
    public synchronized long getClientId(int channel)
    {
        Long id = m_clients.get(channel);
        return id == null ? -1 : id.longValue();
    }

    /**
     * Marks the connection as a routing connection: the client rcid on it
     * is a remote broker that converted it (ConvertToRouter).
     */
    public void setRemoteBroker(long rcid)
    {
        m_remoteBrokerId = rcid;
    }

    /** The client of the remote broker that routes through this connection, or -1. */
    public long getRemoteBrokerId()
    {
        return m_remoteBrokerId;
    }

    /**
     * Who the client clientId of this connection connected as.
     *
     * @exception EClientNotRegistered if it is not connected
     */
    public ClientSecurityContext getSecurityContextFromId(long clientId)
    {
        IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
        return new ClientSecurityContext(cc.getUid(), cc.getAppid());
    }

    /**
     * Whether the clients of this connection are taken as the users they
     * name, whom the front end that opened it authenticated; not here.
     */
    public boolean isUserAuthenticated()
    {
        return false;
    }

    /**
     * Adds what describes this connection to props.
     */
    public void appendConnectionMemberProperties(Map props)
    {
        props.put("Host", m_socket.getRemoteAddress());
        props.put("Acceptor", String.valueOf(getAcceptorName()));
    }

    /** Drops the client at the other end of the connection (close). */
    public void dropClient()
    {
        close();
    }

    /** The broker is about to disconnect it, for reason: it closes it next (close). */
    public void prepareDisconnect(int reason)
    {
    }

    /**
     * Drops the clients connected through this connection and closes its
     * socket; a client that did not disconnect first hears that the broker
     * dropped it.
     */
    public void close()
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        dropClients(true);
        if (m_remoteBrokerId >= 0)
            AgentRegistrar.getAgentRegistrar().getRouterManager().removeRemoteBroker(m_remoteBrokerId);
        m_sender.shutdown();
        super.close();
    }

    /**
     * Lets go of the socket, which another connection goes on with: the
     * clients connected over it are disconnected and its sender stops, but
     * the socket stays open.
     */
    public void handOver()
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        m_sender.kill(true, 0, false);
        dropClients(false);
    }

    /**
     * Disconnects the clients connected through this connection and forgets
     * them.
     *
     * @param dropped whether they hear that the broker dropped them
     */
    protected void dropClients(boolean dropped)
    {
        ArrayList<Long> ids;
        synchronized (this)
        {
            ids = new ArrayList<Long>(m_clients.values());
            m_clients.clear();
        }
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        for (int i = 0; i < ids.size(); i++)
            reg.disconnect(ids.get(i), dropped);
    }

    public void fatalError()
    {
        close();
    }

    public String toString()
    {
        return "AgentConnection " + m_socketId + " (" + m_socket.getRemoteAddress() + ")";
    }
}
