/*
 * Stand-in for the wire protocol between the broker's client library and
 * the broker: the internal connections of a protocol front end (MQTT) reach
 * the broker in-process instead of over a byte pipe. A pair of these sockets
 * joins a client connection to the AgentConnection listening on the server
 * end; no bytes pass. Each end also knows the network socket of the client
 * the front end serves, which a resumed session points at its new socket.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.net.ISocket;

public class RemotePipeSocket implements ISocket
{
    private volatile ISocket m_remoteSocket;
    private RemotePipeSocket m_peer;
    private AgentConnection m_listener = null;

    /**
     * The server end of a pipe.
     */
    public RemotePipeSocket(ISocket remoteSocket)
    {
        m_remoteSocket = remoteSocket;
    }

    /**
     * The client end of a pipe whose server end is peer.
     */
    public RemotePipeSocket(ISocket remoteSocket, RemotePipeSocket peer)
    {
        m_remoteSocket = remoteSocket;
        m_peer = peer;
    }

    public void setRemoteSocket(ISocket remoteSocket)
    {
        m_remoteSocket = remoteSocket;
    }

    public String getRemoteAddress()
    {
        return m_remoteSocket.getRemoteAddress();
    }

    /**
     * Called by the agent connection that takes what arrives on this server
     * end.
     */
    void listen(AgentConnection listener)
    {
        m_listener = listener;
    }

    /**
     * The agent connection on the other end of this client end.
     *
     * @exception IOException if nothing listens there
     */
    AgentConnection getPeerListener() throws IOException
    {
        if (m_peer == null || m_peer.m_listener == null)
            throw new IOException("No agent connection listens on the pipe");
        return m_peer.m_listener;
    }

    public InputStream getInputStream() throws IOException
    {
        throw new IOException("An in-process pipe carries no bytes");
    }

    public OutputStream getOutputStream() throws IOException
    {
        throw new IOException("An in-process pipe carries no bytes");
    }

    public void setSoTimeout(int timeout)
    {
    }

    public void startTransportHandshake()
    {
    }

    public void startProgressHandshake()
    {
    }

    public void close()
    {
        m_listener = null;
    }
}
