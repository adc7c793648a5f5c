package progress.message.ft;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;

class ReplicationSender extends AgentSender
{
    private ReplicationChannel m_channel = null;

    ReplicationSender(AgentConnection connection)
	throws IOException
    {
        super("ReplicationSender of", connection);
        m_channel = (ReplicationChannel)connection;
    }

    /**
     * stop the thread, and remove the channel from the list of those which
     * the sender will send to.
     */
    void stopThread()
    {
	synchronized(m_dequeuedLock)
        {
            removeChannel(0);
            if (DEBUG)
            {
                debug("thread interrupted by " + Thread.currentThread());
            }
            setAbort();
            interrupt();
        }
    }

    /*
     * refine this to create a thread name based on the
     * channel name
     *
     */
    protected void setThreadName()
    {
        String name = m_threadNamePrefix;

        if (null != m_connection)
        {
            name += " " + m_connection;

            name += ", socketId=" + m_connection.getSocketId();
        }

        setThreadName(name);
    }

    /**
     * Failure handling is delegated to the listener with no mgram, which runs its reset and
     * reconnect logic.
     */
    protected void fatalError()
    {
	ReplicationListener listener =
	    (ReplicationListener)m_channel.getAgentListener();
	// if listener is null, then this must have been
	// intentionally stopped.
	if (listener != null)
	{
	    listener.fatalError(null);
	}
    }

    /**
     * Just set the enqueued/dequeued state before starting processing.
     *
     */
    public void threadMain()
    {
        m_msgEnqueued = true;
        m_allDequeued = false;

	super.threadMain();
    }
}
