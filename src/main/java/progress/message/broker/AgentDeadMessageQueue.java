package progress.message.broker;

/**
 * The agent of the dead message queue: its receivers read the messages that
 * could not be delivered, each with the reason (AgentQueueProcessor.processUndelivered).
 */
public class AgentDeadMessageQueue extends AgentAdministrativelyCreatedQueue
{
    public AgentDeadMessageQueue(String qName, DeadMessageQueue dmq, AgentRegistrar reg)
    {
        super(qName, dmq, reg);
    }

    public int getQueueType()
    {
        return QueueTypeConstants.DEAD_MESSAGE_QUEUE;
    }
}
