package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.EOLEvent;
import progress.message.broker.LogEvent;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IStateEvent;

/**
 * Takes, on the standby broker, the events that the active replicates: each
 * goes through the standby's own log, which acknowledges it to the active
 * if the active waits for that (StateEventAckActive), and onto the event
 * queue, from which the ReplicationReader redoes the events in their order.
 */
public class ReplicationDemultiplexer extends DebugObject implements IFTEventProcessor
{
    /** The events the queue holds before enqueue waits for the reader. */
    private static final int MAX_QUEUED_EVENTS = 10000;

    private final ReplicationManager m_replMgr;
    private final EventQueue m_queue = new EventQueue();

    ReplicationDemultiplexer(ReplicationManager replMgr)
    {
        super("ReplicationDemultiplexer");
        m_replMgr = replMgr;
    }

    public EventQueue getEventQueue()
    {
        return m_queue;
    }

    /**
     * A state event mgram from the active: its tracking number is -1 if the
     * active does not wait for its acknowledgement.
     */
    void onStateEvent(IMgram m) throws InterruptedException
    {
        LogEvent evt = (LogEvent) m.getStateEventHandle().getStateEvent();
        long tracking = m.getGuarenteedTrackingNum();
        m_queue.enqueue(evt);
        IStateEvent logged = tracking >= 0 ? new StateEventAckActive(evt, m_replMgr, tracking) : new StateEventNullExec(evt);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(logged, false);
    }

    public void addEventNoLog(LogEvent evt) throws InterruptedException
    {
        m_queue.enqueue(evt);
    }

    /** Ends the reader once it redid the events before. */
    void endOfEvents()
    {
        EOLEvent end = new EOLEvent();
        end.setStatus(EOLEvent.LOG_END);
        m_queue.forceEnqueue(end);
    }

    /**
     * The events waiting to be redone, linked through their own links
     * (IStateEvent.getNext), oldest first.
     */
    public final class EventQueue
    {
        private IStateEvent m_first = null;
        private IStateEvent m_last = null;
        private int m_size = 0;

        /** Adds evt, once the queue holds fewer than its maximum. */
        public synchronized void enqueue(LogEvent evt) throws InterruptedException
        {
            while (m_size >= MAX_QUEUED_EVENTS)
                wait();
            forceEnqueue(evt);
        }

        /** Adds evt, however many the queue holds. */
        public synchronized void forceEnqueue(LogEvent evt)
        {
            evt.setPrev(m_last);
            evt.setNext(null);
            evt.setInQueue(true);
            if (m_last == null)
                m_first = evt;
            else
                m_last.setNext(evt);
            m_last = evt;
            m_size++;
            notifyAll();
        }

        /** Takes the oldest event, once there is one. */
        public synchronized LogEvent dequeueWait() throws InterruptedException
        {
            while (m_first == null)
                wait();
            IStateEvent evt = m_first;
            m_first = evt.getNext();
            if (m_first == null)
                m_last = null;
            else
                m_first.setPrev(null);
            evt.setNext(null);
            evt.setInQueue(false);
            m_size--;
            notifyAll();
            if (DEBUG)
                debug("dequeued " + evt);
            return (LogEvent) evt;
        }
    }
}
