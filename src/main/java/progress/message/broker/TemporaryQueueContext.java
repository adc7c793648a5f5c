package progress.message.broker;

/**
 * The context of the temporary queues, which keep no message in the store.
 */
public class TemporaryQueueContext extends QueueContext
{
    public TemporaryQueueContext(AgentQueueProcessor aqp, AgentRegistrar ar, FlowControlManager fcm)
    {
        super(aqp, ar, fcm);
    }
}
