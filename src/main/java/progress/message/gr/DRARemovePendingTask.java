/*
 * Removes a remote broker's pending messages for a given reason code. The target identity is that
 * broker's pending queue name. The count the helper returns is stored and shown in toString next
 * to the reason.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRARemovePendingTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private int m_reason;
    private int m_result;

    public DRARemovePendingTask(IRemoteBroker irb, int reason)
    {
        m_irb = irb;
        m_reason = reason;
    }

    public Object getTargetObjectIdent()
    {
        return m_irb.getPendingQueueName();
    }

    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            // The reason is passed unchanged. If the call is interrupted, m_result stays at its
            // default of 0.
            m_result = rbh.removePendingMsgs(m_irb, m_reason);
        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        return "DRARemovePendingTask for "+m_irb+" "+m_irb.hashCode()+" reason= "+m_reason+" ct="+m_result;
    }
}
