package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.net.ISocket;
import progress.message.zclient.Listener;

/**
 * The connection to a neighbor, on the socket of a connection that the
 * conversion of one of the two brokers made (CollectiveConnect,
 * Interbroker.convert); its InterbrokerListener reads what the neighbor
 * sends.
 */
final class InterbrokerConnection extends AgentConnection
{
    private final Neighbor m_neighbor;
    private final InterbrokerListener m_ibListener;

    InterbrokerConnection(ISocket socket, Neighbor neighbor) throws IOException
    {
        super(socket, -1);
        m_neighbor = neighbor;
        m_ibListener = new InterbrokerListener(this, neighbor);
    }

    public Listener getListener()
    {
        return m_ibListener;
    }

    public AgentListener getAgentListener()
    {
        return m_ibListener;
    }

    /** The neighbor goes from the registrar, unless it connected again over another connection. */
    protected void dropClients(boolean dropped)
    {
        AgentRegistrar.getAgentRegistrar().disconnect(m_neighbor.getID(), dropped, true, this);
    }

    /** Closes it; the neighbor is lost if this was its connection. */
    public void close()
    {
        super.close();
        m_neighbor.dropped(this);
    }

    public String toString()
    {
        return "InterbrokerConnection " + m_neighbor.getName();
    }
}
