/*
 * Runs one connection attempt to a remote broker as a task. Its target identity is the broker's
 * pending queue name. When run, it passes the broker and its retry record to the queue processor's
 * remote broker helper.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

public class DRAConnectTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;
    private RemoteBrokerHelper.RetryElem m_retryInfo;

    DRAConnectTask(IRemoteBroker irb, RemoteBrokerHelper.RetryElem retry)
    {
        m_irb = irb;
        m_retryInfo = retry;
    }

    public Object getTargetObjectIdent()
    {
        return m_irb.getPendingQueueName();
    }

    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
                // Neighbors and other remote brokers go to separate helper methods, and both
                // receive the same retry record.
                if(m_irb.isNeighbor())
                    rbh.handleNeighbor(m_irb, m_retryInfo);
                else
                    rbh.handleRemoteBroker(m_irb, m_retryInfo);
        }
        catch (InterruptedException ie) {
            // Sets the interrupt flag again so that the running thread can still see the interrupt
            // after this method returns.
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        return "DRAConnectTask for "+m_irb+" "+m_irb.hashCode()+"; retries= "+m_retryInfo.m_retryAttempts;
    }
}
