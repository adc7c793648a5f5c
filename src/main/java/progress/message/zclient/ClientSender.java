package progress.message.zclient;

import java.io.IOException;
import java.util.LinkedList;

import progress.message.broker.RemotePipeSocket;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;

/**
 * Writes the mgrams queued for a socket, in their order, as frames, and
 * then what nextDelivery gives. Over an in-process pipe a queued mgram is
 * handed to the other end at once instead, and the thread hands over what
 * nextDelivery gives.
 */
public class ClientSender extends Sender
{
    protected String m_threadNamePrefix;
    protected final Object m_dequeuedLock = new Object();
    protected boolean m_allDequeued = true;

    private final ISocket m_socket;
    private final IMgramConverter m_converter = MgramFactory.getMgramConverter(26);
    private final LinkedList<IMgram> m_queue = new LinkedList<IMgram>();
    private boolean m_aborted = false;

    public ClientSender(String threadNamePrefix, ISocket socket) throws IOException
    {
        super(threadNamePrefix);
        m_threadNamePrefix = threadNamePrefix;
        m_socket = socket;
        setDaemon(true);
        if (!(socket instanceof RemotePipeSocket))
            m_out = socket.getOutputStream();
    }

    /**
     * Queues m to be written; over a pipe, hands it over.
     */
    public void send(IMgram m)
    {
        if (m_socket instanceof RemotePipeSocket)
        {
            ((RemotePipeSocket) m_socket).deliver(m);
            return;
        }
        synchronized (m_dequeuedLock)
        {
            m_queue.addLast(m);
            m_allDequeued = false;
        }
        notifySender();
    }

    /**
     * Writes m at once, in the caller's thread, ahead of what is queued; over
     * a pipe, hands it over.
     *
     * @exception ENotConnected if it cannot be written
     */
    public void sendThrough(IMgram m)
    {
        try
        {
            if (m_socket instanceof RemotePipeSocket)
                ((RemotePipeSocket) m_socket).deliver(m);
            else
                m_converter.deliver(m, m_out);
        }
        catch (IOException e)
        {
            throw new ENotConnected(e.toString());
        }
    }

    /** Drops what is queued for channel: the sender no longer sends to it. */
    public void removeChannel(int channel)
    {
        synchronized (m_dequeuedLock)
        {
            m_queue.removeIf(m -> m.getChannel() == channel);
        }
    }

    /** The sender writes nothing more; what is queued is dropped. */
    public void setAbort()
    {
        synchronized (m_dequeuedLock)
        {
            m_aborted = true;
            m_queue.clear();
        }
    }

    /**
     * Stops the sender, dropping what is queued for channel.
     *
     * @param wait whether to wait until the thread ended
     * @param closeSocket whether the socket closes too; else another sender
     *        may go on with it
     */
    public void kill(boolean wait, int channel, boolean closeSocket)
    {
        removeChannel(channel);
        shutdown();
        try
        {
            if (wait && isAlive() && Thread.currentThread() != this)
                join();
            if (closeSocket)
                m_socket.close();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (IOException e)
        {
            // closed anyway
        }
    }

    /** Not applied here: every queued mgram is sent. */
    public void setMinSendPriority(int priority, int domainId)
    {
    }

    protected void setThreadName()
    {
        setThreadName(m_threadNamePrefix + " " + m_socket);
    }

    protected void setThreadName(String name)
    {
        setName(name);
    }

    /**
     * Writing failed: the connection cannot go on.
     */
    protected void fatalError()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
    }

    /**
     * The next mgram to write once the queued ones are written, or null;
     * none here.
     */
    protected IMgram nextDelivery()
    {
        return null;
    }

    /** Writes until it is shut down or interrupted. */
    public void threadMain()
    {
        setThreadName();
        while (!isShuttingDown())
        {
            IMgram m;
            synchronized (m_dequeuedLock)
            {
                if (m_aborted)
                    return;
                m = m_queue.isEmpty() ? null : m_queue.removeFirst();
                m_allDequeued = m == null;
            }
            if (m == null)
                m = nextDelivery();
            if (m == null)
            {
                synchronized (m_enqueuedLock)
                {
                    try
                    {
                        while (!m_msgEnqueued)
                            m_enqueuedLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    m_msgEnqueued = false;
                }
                continue;
            }
            try
            {
                if (m_socket instanceof RemotePipeSocket)
                    ((RemotePipeSocket) m_socket).deliver(m);
                else
                    m_converter.deliver(m, m_out);
            }
            catch (IOException | ENotConnected e)
            {
                if (!isShuttingDown())
                    fatalError();
                return;
            }
        }
    }
}
