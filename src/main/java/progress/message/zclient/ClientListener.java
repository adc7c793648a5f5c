package progress.message.zclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import progress.message.broker.RemotePipeSocket;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;

/**
 * Reads the mgrams that arrive on a client's socket and hands them on: a
 * reply to the request that waits for it, a delivery to the connection of
 * its channel. The end of the stream drops every connection on the socket.
 * Over an in-process pipe the other end hands each mgram to dispatch.
 */
public class ClientListener extends Listener
{
    protected IMgramConverter m_converter = MgramFactory.getMgramConverter(26);
    protected InputStream m_is;
    protected String m_threadNamePrefix;
    protected final ISocket m_socket;
    private final ClientSender m_sender;

    private final HashMap<Integer, Connection> m_channels = new HashMap<Integer, Connection>();
    private final HashMap<Long, IMgram> m_replies = new HashMap<Long, IMgram>();
    private int m_nextChannel = 0;
    private long m_nextRequestId = 1;
    private boolean m_dropped = false;

    /**
     * @param sender the socket's sender, stopped when the connection drops
     */
    public ClientListener(String threadNamePrefix, ISocket socket, ClientSender sender) throws IOException
    {
        super(threadNamePrefix);
        m_threadNamePrefix = threadNamePrefix;
        m_socket = socket;
        m_sender = sender;
        setDaemon(true);
        if (socket instanceof RemotePipeSocket)
            ((RemotePipeSocket) socket).listen(this);
        else
            m_is = socket.getInputStream();
    }

    /** The channel of connection, the next free one; the first is 0. */
    synchronized int addChannel(Connection connection)
    {
        int channel = m_nextChannel++;
        m_channels.put(channel, connection);
        return channel;
    }

    synchronized void removeChannel(int channel)
    {
        m_channels.remove(channel);
    }

    /**
     * A new request id, whose reply awaitReply then returns.
     */
    synchronized long expectReply()
    {
        long id = m_nextRequestId++;
        m_replies.put(id, null);
        return id;
    }

    /**
     * Waits for the reply to requestId.
     *
     * @param timeout milliseconds; 0 waits until the reply comes
     * @return the reply, or null if none came in time
     * @exception ENotConnected if the connection drops first
     */
    synchronized IMgram awaitReply(long requestId, long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        try
        {
            while (m_replies.get(requestId) == null)
            {
                if (m_dropped)
                    throw new ENotConnected(String.valueOf(m_socket));
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0)
                    return null;
                wait(timeout > 0 ? left : 0);
            }
            return m_replies.get(requestId);
        }
        finally
        {
            m_replies.remove(requestId);
        }
    }

    synchronized boolean isDropped()
    {
        return m_dropped;
    }

    protected void setThreadName()
    {
        setThreadName(m_threadNamePrefix + " " + m_socket);
    }

    protected void setThreadName(String name)
    {
        setName(name);
    }

    public void threadMain()
    {
        setThreadName();
        IMgram m = null;
        try
        {
            beforeMainLoop();
            while (!isShuttingDown())
            {
                m = m_converter.createMgram(m_is);
                dispatch(m);
                pauseIfMark();
            }
        }
        catch (ThreadDeath e)
        {
            // stopped where it paused: another reader goes on with the socket
            return;
        }
        catch (Exception e)
        {
            if (DEBUG)
                debug("read failed: " + e);
        }
        if (!isShuttingDown())
            fatalError(m);
    }

    /**
     * Lets the connection on channel 0 stop this thread once it handled an
     * mgram (Connection.pauseIfMark), so that the socket may change hands.
     */
    private void pauseIfMark()
    {
        Connection connection;
        synchronized (this)
        {
            connection = m_channels.get(0);
        }
        if (connection != null)
            connection.pauseIfMark();
    }

    /** Reads with the converter of the session version the other end uses. */
    protected void setClientSessionVer(byte clientSessionVer)
    {
        m_converter = MgramFactory.getMgramConverter(clientSessionVer);
    }

    /** What the listener does before it reads in its main loop. */
    protected void beforeMainLoop() throws Exception
    {
    }

    /**
     * Hands m on: a reply to its request, a message to its channel's
     * connection; any other type goes to handleUnexpectedMgramType.
     */
    public void dispatch(IMgram m)
    {
        if (m.getType() == IMgram.RESULT || (m.getType() == IMgram.MESSAGE && m.isReply()))
        {
            synchronized (this)
            {
                if (m_replies.containsKey(m.getRequestId()))
                {
                    m_replies.put(m.getRequestId(), m);
                    notifyAll();
                }
            }
            return;
        }
        if (m.getType() == IMgram.MESSAGE)
        {
            Connection connection;
            synchronized (this)
            {
                connection = m_channels.get(m.getChannel());
            }
            if (connection != null)
                connection.deliver(new Envelope(m, connection));
            return;
        }
        handleUnexpectedMgramType(m, 2);
    }

    /**
     * Handles an mgram of a type the listener does not take in the given
     * phase.
     *
     * @return whether it was handled; if not, it is dropped
     */
    protected boolean handleUnexpectedMgramType(IMgram m, int phase)
    {
        return false;
    }

    /**
     * The other end of an in-process pipe closed.
     */
    public void dropped()
    {
        fatalError(null);
    }

    /**
     * The connection dropped: the requests waiting for replies fail, and
     * each connection on the socket that was connected hears of it.
     *
     * @param m the last mgram read, or null
     */
    protected void fatalError(IMgram m)
    {
        ArrayList<Connection> connections;
        synchronized (this)
        {
            if (m_dropped)
                return;
            m_dropped = true;
            notifyAll();
            connections = new ArrayList<Connection>(m_channels.values());
            m_channels.clear();
        }
        for (int i = 0; i < connections.size(); i++)
        {
            if (connections.get(i).isConnected())
                connections.get(i).connectionDropped();
        }
        stopSender();
    }

    /** Stops the socket's sender. */
    protected void stopSender()
    {
        if (m_sender != null)
            m_sender.shutdown();
    }
}
