package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * A connection over a socket, read by its listener and written by its
 * sender.
 */
public abstract class BaseConnection
{
    protected ISocket m_socket;

    public ISocket getSocket()
    {
        return m_socket;
    }

    /**
     * Closes the socket, which ends the listener's reads.
     */
    public void close()
    {
        try
        {
            if (m_socket != null)
                m_socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /**
     * The connection cannot go on: drop it.
     */
    public abstract void fatalError();
}
