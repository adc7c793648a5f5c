package progress.message.broker;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EGeneralException;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.DebugObject;

/**
 * The broker's queues: the dead message, routing and delayed delivery
 * queues, those the settings name (Config.QUEUES) and the temporary queues
 * of the clients. At the start it creates them through the QueueFactory,
 * restores the messages the store kept for them (noting those that came
 * from other routing nodes: BrokerDatabase.noteRoutedMsgs) and starts them, with the
 * Dispatcher that hands their messages on, the QueueCleanupThread that takes
 * their expired messages to the dead message queue and the
 * ExpiredMessageCleaner that sweeps the store.
 */
public final class AgentQueueProcessor extends DebugObject implements QueueTypeConstants
{
    /** The property that gives the reason a message is on the dead message queue. */
    public static final String UNDELIVERED_REASON_CODE = "JMS_undeliveredReasonCode";

    private final AgentRegistrar m_reg;
    private final Hashtable<String, IAgentQueue> m_queues = new Hashtable<String, IAgentQueue>();
    private final Dispatcher m_dispatcher = new Dispatcher();
    private final QueueCleanupThread m_cleanupThread = new QueueCleanupThread(this);
    private final RemoteBrokerHelper m_remoteBrokerHelper = new RemoteBrokerHelper(this);
    private ExpiredMessageCleaner m_expiredMessageCleaner = null;
    private IAgentQueue m_deadMessageQueue;
    private AgentRoutingQueue m_routingQueue;
    private AgentDelayedDeliveryQueue m_delayedDeliveryQueue;
    private volatile boolean m_started = false;
    // "client id/queue name" of each open browser
    private final Set<String> m_browsers = ConcurrentHashMap.newKeySet();

    AgentQueueProcessor(AgentRegistrar reg)
    {
        super("AgentQueueProcessor");
        m_reg = reg;
        m_cleanupThread.setDaemon(true);
    }

    /**
     * Creates the queues, restores and starts them, and starts the threads
     * that serve them.
     */
    void start()
    {
        QueueFactory factory = new QueueFactory();
        m_deadMessageQueue = add(factory.createAgentQueue(DEAD_MESSAGE_QUEUE, null, Config.QUEUE_MAX_SIZE));
        m_routingQueue = (AgentRoutingQueue) add(factory.createAgentQueue(ROUTING_QUEUE, null, Config.QUEUE_MAX_SIZE));
        m_delayedDeliveryQueue = (AgentDelayedDeliveryQueue) add(factory.createAgentQueue(DELAYED_DELIVERY_QUEUE, null,
                                                                                          Config.QUEUE_MAX_SIZE));
        for (int i = 0; i < Config.QUEUES.length; i++)
        {
            QueueHolder holder = Config.QUEUES[i];
            IAgentQueue q = factory.createAgentQueue(ADMINISTRATIVELY_CREATED_QUEUE, holder.getQueueName(), holder.getMaxSize());
            q.setGlobal(holder.isGlobal());
            q.setReadExclusiveMode(holder.isReadExclusive());
            q.setClustered(holder.isClustered());
            ((ISavableAgentQueue) q).setSaveThresholdInKiloBytes(holder.getSaveThreshold());
            add(q);
        }
        IAgentQueue[] queues = m_queues.values().toArray(new IAgentQueue[0]);
        for (int i = 0; i < queues.length; i++)
        {
            List stored = m_reg.getBrokerDatabase().getQueueMsgs(queues[i].getQueueName());
            m_reg.getBrokerDatabase().noteRoutedMsgs(stored);
            if (!stored.isEmpty())
                queues[i].restore(stored);
        }
        m_dispatcher.start();
        for (int i = 0; i < queues.length; i++)
            queues[i].start();
        m_cleanupThread.start();
        m_expiredMessageCleaner = new ExpiredMessageCleaner(m_reg.getBrokerDatabase(), Config.EXP_MSG_CLEAN_POLL_INTERVAL);
        m_started = true;
    }

    private IAgentQueue add(IAgentQueue q)
    {
        m_queues.put(q.getQueueName(), q);
        return q;
    }

    /** Stops the queues and their threads, as the broker stops; the store keeps their messages. */
    void stop()
    {
        m_started = false;
        m_dispatcher.shutdown();
        m_remoteBrokerHelper.shutdown();
        m_cleanupThread.shutdown();
        if (m_expiredMessageCleaner != null)
            m_expiredMessageCleaner.interrupt();
        for (Enumeration<IAgentQueue> e = m_queues.elements(); e.hasMoreElements(); )
            e.nextElement().close();
        m_reg.getFlowControlManager().clear();
        QueueFactory.reset();
    }

    public boolean isStarted()
    {
        return m_started;
    }

    /** The queues (IAgentQueue). */
    public Enumeration getAgentQueues()
    {
        return m_queues.elements();
    }

    /** The queue of that name, or null. */
    public IAgentQueue getQueue(String name)
    {
        return m_queues.get(name);
    }

    /**
     * @exception EGeneralException if there is no queue of that name
     */
    private IAgentQueue queue(String name)
    {
        IAgentQueue q = m_queues.get(name);
        if (q == null)
            throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("UNKNOWN_QUEUE"), new Object[] {name}));
        return q;
    }

    public Dispatcher getDispatcher()
    {
        return m_dispatcher;
    }

    public RemoteBrokerHelper getRemoteBrokerHelper()
    {
        return m_remoteBrokerHelper;
    }

    public AgentRoutingQueue getRoutingQueue()
    {
        return m_routingQueue;
    }

    public AgentDelayedDeliveryQueue getDelayedDeliveryQueue()
    {
        return m_delayedDeliveryQueue;
    }

    QueueCleanupThread getCleanupThread()
    {
        return m_cleanupThread;
    }

    /**
     * Puts m, which could not be delivered, on the dead message queue, under
     * a tracking number of its own, with its reason (UNDELIVERED_REASON_CODE)
     * and the entries of errorInfo as properties.
     *
     * @param deadMessage whether it goes there; else it is dropped
     */
    public void processUndelivered(IMgram m, int reason, boolean deadMessage, Hashtable errorInfo)
    {
        if (!deadMessage)
            return;
        Hashtable properties = errorInfo == null ? new Hashtable() : new Hashtable(errorInfo);
        properties.put(UNDELIVERED_REASON_CODE, reason);
        IMgram dead = MgramFactory.getMgramFactory().buildDeadMessage(m, m_deadMessageQueue.getQueueName(), m_reg.nextTracking(), properties);
        if (DEBUG)
            debug("dead message " + dead.getGuarenteedTrackingNum() + " reason " + reason);
        m_deadMessageQueue.forceReserve(dead);
        m_deadMessageQueue.put(dead, -1);
    }

    void createTemporaryQueue(long clientId, String name)
    {
        createTemporaryQueue(clientId, name, TEMPORARY_QUEUE);
    }

    /**
     * Creates the temporary queue name of the client clientId, of the type
     * TEMPORARY_QUEUE or HTTP_DIRECT_TEMPORARY_QUEUE.
     *
     * @exception EGeneralException if there is a queue of that name
     */
    public void createTemporaryQueue(long clientId, String name, int type)
    {
        AgentTemporaryQueue q;
        synchronized (m_queues)
        {
            if (m_queues.containsKey(name))
                throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("QUEUE_EXISTS"), new Object[] {name}));
            q = (AgentTemporaryQueue) QueueFactory.getQueueFactory().createAgentQueue(type, name, Config.QUEUE_MAX_SIZE);
            q.setOwnerId(clientId);
            add(q);
        }
        q.start();
    }

    /**
     * Opens the receiver, or browser, of the client clientId on the queue
     * queueName.
     *
     * @exception EGeneralException if there is no such queue, the selector
     *            is malformed or the queue takes no receiver
     */
    void openReceiver(long clientId, String queueName, String selector, boolean browser)
    {
        IAgentQueue q = queue(queueName);
        boolean opened;
        try
        {
            opened = browser ? q.openBrowser(clientId, selector) : q.openReceiver(clientId, selector);
        }
        catch (ParseException | TokenMgrError e)
        {
            throw new EGeneralException(-1, e.getMessage());
        }
        if (!opened)
            throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("RECEIVER_REFUSED"), new Object[] {queueName}));
        if (browser)
            m_browsers.add(clientId + "/" + queueName);
    }

    void closeReceiver(long clientId, String queueName, boolean browser)
    {
        IAgentQueue q = queue(queueName);
        if (browser && m_browsers.remove(clientId + "/" + queueName))
            q.closeBrowser(clientId);
        else if (!browser)
            q.closeReceiver(clientId);
    }

    /** The number of the receivers of the queues, and of their browsers. */
    int[] getReceiverCounts()
    {
        int receivers = 0;
        for (Enumeration<IAgentQueue> e = m_queues.elements(); e.hasMoreElements(); )
            receivers += e.nextElement().getReceiverCount();
        return new int[] {receivers, m_browsers.size()};
    }

    /** The request of type for count messages of the client clientId (IAgentQueue.get). */
    void get(long clientId, String queueName, short type, int count)
    {
        queue(queueName).get(clientId, type, count, false);
    }

    /**
     * The client clientId acknowledged a queue message with ack; if no
     * receiver of it holds the message, ack is confirmed at once.
     */
    void acknowledge(long clientId, IMgram ack)
    {
        for (Enumeration<IAgentQueue> e = m_queues.elements(); e.hasMoreElements(); )
        {
            IAgentQueue q = e.nextElement();
            if (q instanceof AgentAdministrativelyCreatedQueue
                && ((AgentAdministrativelyCreatedQueue) q).acknowledge(clientId, ack.getDeliveryId(), ack))
                return;
        }
        try
        {
            m_reg.getClient(clientId).sendAckAck(ack);
        }
        catch (EClientNotRegistered e)
        {
            // gone already
        }
    }

    /**
     * The client clientId ended: its receivers and browsers close, and its
     * temporary queues end.
     */
    void clientDisconnected(long clientId)
    {
        m_browsers.removeIf(b -> b.startsWith(clientId + "/"));
        ArrayList<IAgentQueue> queues = new ArrayList<IAgentQueue>(m_queues.values());
        for (int i = 0; i < queues.size(); i++)
        {
            IAgentQueue q = queues.get(i);
            q.closeReceiver(clientId);
            q.closeBrowser(clientId);
            if (q instanceof AgentTemporaryQueue && ((AgentTemporaryQueue) q).getOwnerId() == clientId)
            {
                m_queues.remove(q.getQueueName());
                q.close();
                try
                {
                    q.clear();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
