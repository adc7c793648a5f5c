/*
 * Wraps a java.net.ServerSocket so that each accepted connection comes back as a ProgressSocket;
 * accept, close and getPort pass straight to it.
 */
package progress.message.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A listening socket of the broker.
 */
public class ProgressServerSocket
{
    protected ServerSocket m_serverSocket;

    /**
     * Leaves m_serverSocket null, so a subclass must set it before accept, close or getPort is
     * called.
     */
    protected ProgressServerSocket()
    {
    }

    public ProgressServerSocket(ServerSocket serverSocket)
    {
        m_serverSocket = serverSocket;
    }

    /**
     * Waits for the next connection.
     */
    public ProgressSocket accept() throws IOException
    {
        return new ProgressSocket(m_serverSocket.accept());
    }

    public void close() throws IOException
    {
        m_serverSocket.close();
    }

    public int getPort()
    {
        return m_serverSocket.getLocalPort();
    }
}
