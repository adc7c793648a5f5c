/*
 * Moves a set of pending queues from an old node to a destination node through the remote broker
 * helper. Its target identity is the whole queue Vector, not a single queue name. The message
 * count the helper returns is reported in toString.
 */
package progress.message.gr;

import java.util.Vector;

import progress.message.broker.AgentRegistrar;

public class DRAReroutePendingTask extends DRATaskBase implements IDRATask
{
    private String m_destNodeName;
    private String m_oldNodeName;
    private Vector m_pendingQueues;
    private int m_result;

    public DRAReroutePendingTask(String destinationNodeName,
                                 String oldNodeName,
                                 Vector queues)
    {
        m_destNodeName = destinationNodeName;
        m_oldNodeName = oldNodeName;
        m_pendingQueues = queues;
    }

    public Object getTargetObjectIdent()
    {
        // Returns the same Vector reference the constructor received.
        return m_pendingQueues;
    }

    public void execute()
    {
        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        try {
            // The helper takes the queues first, then the destination, then the old node. The
            // constructor takes the destination, the old node, then the queues.
            m_result = rbh.reroutePendingQueues(m_pendingQueues, m_destNodeName, m_oldNodeName);
        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    public String toString()
    {
        return "DRAReroutePendingTask oldDest "+m_oldNodeName+" ; newNode= "+m_destNodeName+"; numQueues= "+m_pendingQueues.size()+"; ctMsgs= "+m_result;
    }
}
