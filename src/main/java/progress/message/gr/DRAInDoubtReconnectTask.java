/*
 * This task does not use the remote broker helper. It calls the router manager directly with the
 * broker.
 */
package progress.message.gr;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;

/**
 * A task that lets the router manager handle an in-doubt reconnect of a remote broker.
 */
public class DRAInDoubtReconnectTask extends DRATaskBase implements IDRATask
{
    private IRemoteBroker m_irb;

    public DRAInDoubtReconnectTask( IRemoteBroker irb)
    {
        m_irb = irb;
    }

    @Override
    public Object getTargetObjectIdent()
    {
        // The task names no queue or other object as its target.
        return null;
    }

    @Override
    public void execute()
    {
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
        try {
            rm.handleInDoubtReconnect(m_irb);
        }
        catch (InterruptedException ie) {
            // Sets the interrupt flag again so that code further up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString()
    {
        return "DRAInDoubtReconnectTask for "+m_irb+" "+m_irb.hashCode();
    }
}
