package progress.message.broker;

/**
 * The context of the queues that keep their messages in the message store.
 */
public class SavableQueueContext extends QueueContext implements ISavableQueueContext
{
    private final MsgSaver m_saver;

    public SavableQueueContext(AgentQueueProcessor aqp, AgentRegistrar ar, FlowControlManager fcm, MsgSaver saver)
    {
        super(aqp, ar, fcm);
        m_saver = saver;
    }

    public MsgSaver getQueueMsgSaver()
    {
        return m_saver;
    }
}
