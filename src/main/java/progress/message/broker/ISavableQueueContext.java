package progress.message.broker;

/**
 * The context of the queues that keep their messages in the message store.
 */
public interface ISavableQueueContext extends IQueueContext
{
    /** What saves their messages to the store. */
    public MsgSaver getQueueMsgSaver();
}
