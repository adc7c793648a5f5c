/*
 * Adapts a java.net.Socket to ISocket by passing streams, read timeout, peer address and close
 * straight to it; only the transport handshake depends on the socket's kind, and the protocol
 * handshake does nothing.
 */
package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * A network socket of the broker.
 */
public class ProgressSocket implements ISocket
{
    protected Socket m_socket;

    public ProgressSocket(Socket socket)
    {
        m_socket = socket;
    }

    public InputStream getInputStream() throws IOException
    {
        return m_socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return m_socket.getOutputStream();
    }

    public void setSoTimeout(int timeout) throws IOException
    {
        m_socket.setSoTimeout(timeout);
    }

    public void startTransportHandshake() throws IOException
    {
        // Only an SSLSocket has a handshake to start; for any other socket this returns at once,
        // so callers may call it on every socket.
        if (m_socket instanceof SSLSocket)
            ((SSLSocket) m_socket).startHandshake();
    }

    /**
     * A plain socket carries no protocol handshake of its own.
     */
    public void startProgressHandshake() throws IOException
    {
    }

    public String getRemoteAddress()
    {
        // Gives the peer's numeric address, with no host name lookup.
        return m_socket.getInetAddress().getHostAddress();
    }

    /** The network socket it wraps. */
    public Socket getSocket()
    {
        return m_socket;
    }

    public void close() throws IOException
    {
        m_socket.close();
    }

    public String toString()
    {
        return String.valueOf(m_socket);
    }
}
