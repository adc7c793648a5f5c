/*
 * Stand-in for the bytes of the wire protocol between the broker's client
 * library and the broker, for the internal connections of a protocol front
 * end (MQTT): a pair of these sockets joins a client connection to the
 * AgentConnection on the server end, and each mgram passes as an object, in
 * the calling thread, instead of as a frame. Each end also knows the
 * network socket of the client the front end serves, which a resumed
 * session points at its new socket.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.net.ISocket;
import progress.message.zclient.ClientListener;

public class RemotePipeSocket implements ISocket
{
    private volatile ISocket m_remoteSocket;
    private RemotePipeSocket m_peer;
    private volatile ClientListener m_listener = null;
    private boolean m_closed = false;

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
        peer.m_peer = this;
    }

    public void setRemoteSocket(ISocket remoteSocket)
    {
        m_remoteSocket = remoteSocket;
    }

    /** The address of the client the front end serves; the broker's own connection's is localhost. */
    public String getRemoteAddress()
    {
        return m_remoteSocket == null ? "localhost" : m_remoteSocket.getRemoteAddress();
    }

    /**
     * Called by the listener that takes what arrives on this end.
     */
    public void listen(ClientListener listener)
    {
        m_listener = listener;
    }

    /**
     * Hands m to the listener on the other end.
     *
     * @exception ENotConnected if none listens there
     */
    public void deliver(IMgram m)
    {
        ClientListener listener = m_peer == null ? null : m_peer.m_listener;
        if (listener == null)
            throw new ENotConnected(String.valueOf(m_remoteSocket));
        listener.dispatch(m);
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

    /**
     * Closes this end: the listener on the other end hears that the pipe
     * dropped.
     */
    public void close()
    {
        ClientListener peer;
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
            m_listener = null;
            peer = m_peer == null ? null : m_peer.m_listener;
        }
        if (peer != null)
            peer.dropped();
    }
}
