package progress.message.broker;

/**
 * What a queue works with: the queue processor, the registrar and the flow
 * control manager.
 */
public interface IQueueContext
{
    public AgentQueueProcessor getAgentQueueProcessor();

    public AgentRegistrar getAgentRegistrar();

    public FlowControlManager getFlowControlManager();
}
