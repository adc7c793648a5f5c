package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

/**
 * Keeps the broker's clients. As the controller of the startup transitions it
 * carries the broker from STARTUP through recovery to the running state.
 */
public final class AgentRegistrar implements IStateListener, IStateController
{
    private static AgentRegistrar s_agentRegistrar = null;

    private AgentRegistrar()
    {
    }

    public static synchronized AgentRegistrar getAgentRegistrar()
    {
        if (s_agentRegistrar == null)
            s_agentRegistrar = new AgentRegistrar();
        return s_agentRegistrar;
    }

    public void stateChanging(int newState)
    {
    }

    public void stateChanged(int newState)
    {
    }

    /**
     * Takes the next startup step once the last one completed: STARTUP to
     * RECOVERY, RECOVERY to RECOVERY_COMPLETE, then to STANDALONE.
     */
    public void stateChangeComplete(int state)
    {
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        switch (state)
        {
            case BrokerStatus.STARTUP:
                bsm.setStateRecovery(this);
                break;
            case BrokerStatus.RECOVERY:
                bsm.setStateRecoveryComplete(this);
                break;
            case BrokerStatus.RECOVERY_COMPLETE:
                bsm.setStateStandalone(this);
                break;
            default:
                break;
        }
    }

    public void stateChangeFailed(Throwable t, int state)
    {
    }
}
