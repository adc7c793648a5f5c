package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;
import com.bradetec.net.http.MessageHandlingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentRoutingQueue;
import progress.message.broker.Broker;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.DebugThread;

/**
 * Routes the messages of the routing queue to the remote brokers of their
 * nodes, through their pending queues, and runs the routing engine's tasks
 * (IDRATask) on its task dispatcher: connecting a remote broker, sending its
 * pending messages, moving them to the dead message queue or to another
 * node, and the reconnect after a drop.
 */
public final class RemoteBrokerHelper
{
    /** The reason given a message that no remote broker takes. */
    public static final int UNDELIVERED_NO_ROUTE = 2;

    /** The delay before the first retry of a connect, and the longest, in milliseconds. */
    static final long RETRY_DELAY = 500;
    static final long MAX_RETRY_DELAY = 8000;

    private static final int WORKERS = 3;

    private final AgentQueueProcessor m_aqp;
    private final TaskDispatcher m_dispatcher = new TaskDispatcher();

    public RemoteBrokerHelper(AgentQueueProcessor aqp)
    {
        m_aqp = aqp;
    }

    /** The retries of a remote broker's connect so far. */
    public static final class RetryElem
    {
        int m_retryAttempts = 0;
    }

    /**
     * Hands m, to the queue node::name ($Q.node::name), to the pending queue
     * of the remote broker of node, and has it sent if the broker is
     * connected, or connected first; if node has no remote broker, m goes to
     * the dead message queue.
     */
    public void route(IMgram m)
    {
        String subject = m.getSubject().getSubjectString();
        IRemoteBroker irb = AgentRegistrar.getAgentRegistrar().getRouterManager().getRemoteBroker(subject.substring(3, subject.indexOf("::")));
        if (irb == null)
        {
            done(m, UNDELIVERED_NO_ROUTE);
            return;
        }
        route(irb, m);
    }

    /**
     * Hands m to the pending queue of irb, and has it sent if irb is
     * connected, or connected first.
     */
    public void route(IRemoteBroker irb, IMgram m)
    {
        m_aqp.getRoutingQueue().enqueuePending(irb, m);
        if (irb.isHttp())
            return;
        if (irb.isConnected())
            scheduleDispatch((RemoteBroker) irb);
        else
            scheduleConnect((RemoteBroker) irb);
    }

    /**
     * m was sent, or goes to the dead message queue for reason (0 if sent):
     * either way it leaves the store.
     */
    private void done(IMgram m, int reason)
    {
        if (reason != 0)
            m_aqp.processUndelivered(m, reason, true, null);
        long tracking = m.getBrokerHandle().getDbTracking();
        if (tracking >= 0)
            AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().deleteMsg(null, tracking, m.getEnqueuedSize(), false, true);
    }

    /** Queues the connect of rb, unless one is queued or under way. */
    void scheduleConnect(RemoteBroker rb)
    {
        synchronized (rb)
        {
            if (rb.m_connectQueued)
                return;
            rb.m_connectQueued = true;
        }
        m_dispatcher.add(new DRAConnectTask(rb, new RetryElem()));
    }

    /** Queues task. */
    void schedule(IDRATask task)
    {
        m_dispatcher.add(task);
    }

    /** Queues the sending of rb's pending messages, unless it is queued and not begun. */
    void scheduleDispatch(RemoteBroker rb)
    {
        synchronized (rb)
        {
            if (rb.m_dispatchQueued)
                return;
            rb.m_dispatchQueued = true;
        }
        m_dispatcher.add(new DRADispatchPendingTask(rb));
    }

    /** Queues the reconnect of rb after its connection dropped. */
    void scheduleInDoubtReconnect(RemoteBroker rb)
    {
        m_dispatcher.add(new DRAInDoubtReconnectTask(rb));
    }

    /**
     * Puts the message that rb sent and that was not acknowledged, if any,
     * back at the head of its pending queue, in doubt: it goes again, and
     * the node drops it if it has it.
     */
    void restoreInDoubt(RemoteBroker rb)
    {
        IMgram m = rb.takeInDoubt();
        if (m == null)
            return;
        m.setSuccessor(true);
        m_aqp.getRoutingQueue().reenqueuePending(rb, m, true);
        RemoteBroker.callback(CallbackConstants.RemoteBroker_INDOUBT_MSG_RESTORED, m);
    }

    /**
     * Connects the remote broker irb: once it is, its pending messages are
     * sent (DRADispatchPendingTask); if its node refuses it, they go to the
     * dead message queue (DRARemovePendingTask); if it cannot be reached, it
     * is tried again later, each time after a longer delay.
     */
    public void handleRemoteBroker(IRemoteBroker irb, RetryElem retry) throws InterruptedException
    {
        final RemoteBroker rb = (RemoteBroker) irb;
        int result = rb.isConnected() ? RemoteBroker.CONNECTED : rb.connect();
        if (result == RemoteBroker.FAILED)
        {
            retryLater(rb, retry);
            return;
        }
        synchronized (rb)
        {
            rb.m_connectQueued = false;
        }
        if (result == RemoteBroker.CONNECTED)
            scheduleDispatch(rb);
        else
            m_dispatcher.add(new DRARemovePendingTask(rb, UNDELIVERED_NO_ROUTE));
    }

    /** Has irb connected again after a delay, longer at each retry. */
    private void retryLater(final IRemoteBroker irb, final RetryElem retry)
    {
        if (Broker.isInShutdown())
            return;
        retry.m_retryAttempts++;
        long delay = Math.min(MAX_RETRY_DELAY, RETRY_DELAY << Math.min(retry.m_retryAttempts - 1, 8));
        AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(new Runnable()
        {
            public void run()
            {
                m_dispatcher.add(new DRAConnectTask(irb, retry));
            }
        }, delay);
    }

    /** Queues the connect of the neighbor n of the broker's collective. */
    public void connectNeighbor(INeighbor n)
    {
        m_dispatcher.add(new DRAConnectTask(n, new RetryElem()));
    }

    /**
     * Connects a neighbor of the broker's collective, at its URL, or at its
     * backup's at each second retry; if it cannot be reached, it is tried
     * again later, as a remote broker is.
     */
    public void handleNeighbor(IRemoteBroker irb, RetryElem retry) throws InterruptedException
    {
        if (!((INeighbor) irb).connect(retry.m_retryAttempts % 2 == 1))
            retryLater(irb, retry);
    }

    /**
     * Sends the messages of irb's pending queue, in order, one at a time:
     * over a routing connection each once the one before was acknowledged,
     * while it is connected; as HTTP requests. One that the node refuses or
     * that cannot be sent by HTTP goes to the dead message queue. If the
     * routing connection drops, or the broker stops, the one sent and not
     * acknowledged goes back, in doubt.
     *
     * @return how many it took from the queue
     */
    public int dispatchPendingQueue(IRemoteBroker irb) throws InterruptedException
    {
        if (irb.isHttp())
            return dispatchHttp((HttpRemoteBroker) irb);
        RemoteBroker rb = (RemoteBroker) irb;
        synchronized (rb)
        {
            rb.m_dispatchQueued = false;
        }
        AgentRoutingQueue rq = m_aqp.getRoutingQueue();
        int count = 0;
        IMgram m;
        while (rb.isConnected() && (m = rq.dequeuePending(rb.getPendingQueueName())) != null)
        {
            count++;
            try
            {
                rb.send(m);
                if (rb.clearInDoubt(m))
                    done(m, 0);
            }
            catch (ENotConnected | EInterrupted e)
            {
                restoreInDoubt(rb);
                break;
            }
            catch (EGeneralException e)
            {
                if (!rb.clearInDoubt(m))
                    continue;
                BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("SEND_REFUSED"), new Object[] {rb.getNodeName(), e.getMessage()}), 2);
                done(m, UNDELIVERED_NO_ROUTE);
            }
        }
        return count;
    }

    private int dispatchHttp(HttpRemoteBroker irb)
    {
        int count = 0;
        IMgram m;
        while ((m = m_aqp.getRoutingQueue().dequeuePending(irb.getPendingQueueName())) != null)
        {
            count++;
            String failure;
            try
            {
                int status = irb.getOutboundHandler().send(m);
                failure = status / 100 == 2 ? null : String.valueOf(status);
            }
            catch (IOException | MessageHandlingException e)
            {
                failure = e.toString();
            }
            if (failure != null)
                BrokerComponent.logMessage(prMessageFormat.format(com.bradetec.net.http.prAccessor.getString("SEND_FAILED"),
                                                                  new Object[] {irb.getPendingQueueName(), failure}), 2);
            done(m, failure == null ? 0 : UNDELIVERED_NO_ROUTE);
        }
        return count;
    }

    /**
     * Moves the messages of irb's pending queue to the dead message queue,
     * with reason, as its node gave up the remote broker.
     *
     * @return how many it moved
     */
    public int removePendingMsgs(IRemoteBroker irb, int reason) throws InterruptedException
    {
        int count = 0;
        IMgram m;
        while ((m = m_aqp.getRoutingQueue().dequeuePending(irb.getPendingQueueName())) != null)
        {
            done(m, reason);
            count++;
        }
        if (count > 0)
            BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("PENDING_REMOVED"), new Object[] {count, irb.getPendingQueueName()}), 2);
        return count;
    }

    /**
     * Moves the messages of the pending queues queues (their names), which
     * were for the node oldNode, to the pending queue of the remote broker
     * of destNode, in order, and has them sent.
     *
     * @return how many it moved
     */
    public int reroutePendingQueues(Vector queues, String destNode, String oldNode) throws InterruptedException
    {
        IRemoteBroker dest = AgentRegistrar.getAgentRegistrar().getRouterManager().getRemoteBroker(destNode);
        AgentRoutingQueue rq = m_aqp.getRoutingQueue();
        int count = 0;
        for (int i = 0; i < queues.size(); i++)
        {
            IMgram m;
            while ((m = rq.dequeuePending((String) queues.elementAt(i))) != null)
            {
                count++;
                if (dest == null)
                    done(m, UNDELIVERED_NO_ROUTE);
                else
                    rq.enqueuePending(dest, m);
            }
        }
        if (dest instanceof RemoteBroker && !dest.isHttp())
            scheduleConnect((RemoteBroker) dest);
        return count;
    }

    /** Stops the task dispatcher, as the broker stops. */
    public void shutdown()
    {
        m_dispatcher.shutdown();
    }

    /**
     * Runs the tasks in the order they came, on a few workers, never two
     * for the same target at once: a task waits while one for its target
     * runs, and so do the tasks for that target after it.
     */
    private static final class TaskDispatcher
    {
        private final LinkedList<IDRATask> m_tasks = new LinkedList<IDRATask>();
        private final HashSet<Object> m_busy = new HashSet<Object>();
        private final Worker[] m_workers = new Worker[WORKERS];
        private boolean m_shutdown = false;

        synchronized void add(IDRATask task)
        {
            if (m_shutdown)
                return;
            if (m_workers[0] == null)
            {
                for (int i = 0; i < m_workers.length; i++)
                {
                    m_workers[i] = new Worker(i);
                    m_workers[i].start();
                }
            }
            m_tasks.addLast(task);
            notifyAll();
        }

        private synchronized IDRATask next() throws InterruptedException
        {
            while (true)
            {
                for (Iterator<IDRATask> it = m_tasks.iterator(); it.hasNext(); )
                {
                    IDRATask task = it.next();
                    Object target = task.getTargetObjectIdent();
                    if (target != null && !m_busy.add(target))
                        continue;
                    it.remove();
                    return task;
                }
                wait();
            }
        }

        private synchronized void done(IDRATask task)
        {
            if (task.getTargetObjectIdent() != null)
                m_busy.remove(task.getTargetObjectIdent());
            notifyAll();
        }

        synchronized void shutdown()
        {
            m_shutdown = true;
            m_tasks.clear();
            for (int i = 0; i < m_workers.length && m_workers[i] != null; i++)
                m_workers[i].shutdown();
        }

        private final class Worker extends DebugThread
        {
            Worker(int i)
            {
                super("DRATaskDispatcher " + i);
                setDaemon(true);
            }

            public void threadMain() throws InterruptedException
            {
                while (!isShuttingDown())
                {
                    IDRATask task = next();
                    if (DEBUG)
                        debug("running " + task);
                    try
                    {
                        task.execute();
                    }
                    finally
                    {
                        task.setCompleted();
                        if (task.notifyDispatcher())
                            done(task);
                    }
                }
            }
        }
    }
}
