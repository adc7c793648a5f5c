package progress.message.zclient;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import progress.message.client.EGeneralException;

/**
 * Takes the messages delivered to a connection and hands each to the
 * IMessageHandler bound to a subject that matches the message's subject, or
 * to the default handler. Messages are handled one at a time, in order, on
 * a SessionMessageProcessor thread.
 */
public class MessageHandler
{
    private IMessageHandler m_defaultHandler;
    private boolean m_daemon;
    private boolean m_guaranteed = false;
    private String m_name = null;
    private final Map<String, IMessageHandler> m_bindings = new LinkedHashMap<String, IMessageHandler>();
    private final LinkedList<Envelope> m_messageQueue = new LinkedList<Envelope>();
    private Connection m_connection;
    private SessionMessageProcessor m_processor = null;

    /**
     * @param defaultHandler takes the messages no binding matches, or null
     * @param threaded whether messages are handled on a thread of their own
     *        (they always are; kept for the callers that say so)
     * @param daemon whether that thread is a daemon thread
     */
    public MessageHandler(IMessageHandler defaultHandler, boolean threaded, boolean daemon)
    {
        m_defaultHandler = defaultHandler;
        m_daemon = daemon;
    }

    /** A threaded handler on a daemon thread. */
    public MessageHandler(IMessageHandler defaultHandler)
    {
        this(defaultHandler, true, true);
    }

    /** Makes handler the default handler. */
    public void replaceHandler(IMessageHandler handler) throws EGeneralException
    {
        m_defaultHandler = handler;
    }

    /**
     * A guaranteed handler leaves each message unacknowledged until it is
     * acknowledged, so that it is delivered again if the connection stops
     * first; other handlers acknowledge each message on arrival.
     */
    public void setGuaranteed(boolean guaranteed)
    {
        m_guaranteed = guaranteed;
    }

    public boolean isGuaranteed()
    {
        return m_guaranteed;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** Hands the messages whose subject matches subject to the default handler. */
    public void bind(String subject)
    {
        bind(subject, m_defaultHandler);
    }

    /** Whether a binding of this handler matches subject. */
    synchronized boolean binds(String subject)
    {
        for (String pattern : m_bindings.keySet())
        {
            if (Subject.matches(pattern, subject))
                return true;
        }
        return false;
    }

    public void bind(String subject, IMessageHandler handler)
    {
        bind(new Subject(subject), handler);
    }

    /**
     * Hands the messages whose subject matches subject (with wildcards) to
     * handler.
     */
    public synchronized void bind(ISubject subject, IMessageHandler handler)
    {
        m_bindings.put(subject.getSubjectString(), handler);
    }

    /**
     * The session of the connection this handler serves.
     */
    public Session getSession()
    {
        return m_connection.getDefaultSession();
    }

    public Object getMessageQueue()
    {
        return m_messageQueue;
    }

    void setConnection(Connection connection)
    {
        m_connection = connection;
    }

    /**
     * Queues a delivered message for its handler.
     */
    synchronized void enqueue(Envelope envelope)
    {
        if (m_processor == null)
        {
            m_processor = new SessionMessageProcessor(this, 0, m_connection.getApplicationId());
            m_processor.setDaemon(m_daemon);
            m_processor.start();
        }
        m_messageQueue.addLast(envelope);
        notifyAll();
    }

    /**
     * Waits for the next queued message and hands it to its handler.
     */
    public void doNextWorkItem(int id) throws InterruptedException
    {
        Envelope envelope;
        IMessageHandler handler;
        synchronized (this)
        {
            while (m_messageQueue.isEmpty())
                wait();
            envelope = m_messageQueue.removeFirst();
            handler = m_defaultHandler;
            String subject = envelope.getMessage().getSubject().getSubjectString();
            for (Map.Entry<String, IMessageHandler> binding : m_bindings.entrySet())
            {
                if (Subject.matches(binding.getKey(), subject))
                {
                    handler = binding.getValue();
                    break;
                }
            }
        }
        if (handler != null)
            handler.handleMessage(m_connection.getDefaultSession(), envelope);
    }

    /**
     * Stops handling messages; those still queued are dropped.
     */
    synchronized void close()
    {
        m_messageQueue.clear();
        if (m_processor != null)
        {
            m_processor.shutdown();
            m_processor = null;
        }
    }
}
