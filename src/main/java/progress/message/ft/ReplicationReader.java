/*
 * Drains the replication demultiplexer's event queue, handing each log event to a listener until
 * an end-of-log event stops the loop. The replication manager is looked up once from the agent
 * registrar at construction. read() blocks in dequeueWait, so the calling thread waits while the
 * queue is empty, and it returns only on an end-of-log event or an interrupt.
 */
package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.EOLEvent;
import progress.message.broker.EventListener;
import progress.message.broker.LogEvent;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/*
 * Reads replicated log events from the demultiplexer's event queue.
 */
public class ReplicationReader extends DebugObject
{
   private EventListener m_listener;
   private ReplicationManager m_replMgr;


    public ReplicationReader(EventListener listener)
    {
        super(DebugState.GLOBAL_DEBUG_ON ?
              "ReplicationReader" :
              null);

    m_listener = listener;
    m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
    }

    /*
     * Passes queued events to the listener until an end-of-log event
     * arrives; returns whether that event has a normal status.
     *
     */
    public boolean read() throws InterruptedException
    {
        ReplicationDemultiplexer.EventQueue queue =
                m_replMgr.getReplicationDemultiplexer().getEventQueue();

        LogEvent evt = null;

        while (true)
        {
            // dequeueWait blocks until an event arrives, and an InterruptedException from it
            // propagates out of read().
            evt = queue.dequeueWait();

            if (DEBUG)
            {
                debug("Redoing event: " + evt);
            }

            // Events of type -2 are dropped without reaching the listener.
            if (evt.type() == -2)
            {
                continue;
            }
            else if(evt.type() == -1)
            {
                // A type -1 event is cast to EOLEvent and ends the loop whatever its status.
                EOLEvent eolEvent = (EOLEvent) evt;
                byte status = eolEvent.status();

                if (status == EOLEvent.STANDALONE_END || status == EOLEvent.LOG_END)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // The second bound is seqNo plus the number of seq nos, so seqNo 100 carrying 3 gives
            // 103.
            m_listener.onLogEventRead(evt, 0, evt.getSeqNo() + evt.getNumSeqNos());
        }
    }
}
