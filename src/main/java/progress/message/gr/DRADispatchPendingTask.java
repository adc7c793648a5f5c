/*
 * Asks the remote broker helper to dispatch one broker's pending queue. The task is keyed by that
 * queue's name, and it keeps the count the helper returns so toString can show it.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRADispatchPendingTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private int m_result;

    public DRADispatchPendingTask(IRemoteBroker irb)
    {
        m_irb = irb;
    }

    @Override
    public Object getTargetObjectIdent()
    {
        return m_irb.getPendingQueueName();
    }

    @Override
    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            // If the helper call is interrupted, no value is assigned and m_result keeps its
            // default of 0.
            m_result = rbh.dispatchPendingQueue(m_irb);
        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString()
    {
        return "DRADispatchPendingTask for "+m_irb+" ct= "+m_result+" "+m_irb.hashCode();
    }
}
