package progress.message.broker;

/**
 * The agent of a queue that keeps its messages in the message store.
 */
public interface ISavableAgentQueue extends IAgentQueue
{
    /** The save threshold, in kilobytes. */
    public int getSaveThresholdInKiloBytes();

    public void setSaveThresholdInKiloBytes(int threshold);

    /**
     * Hands its expired messages to the cleanup thread.
     *
     * @param checkRemoteSubscriptionDeletion whether the messages of deleted remote subscriptions go too
     */
    public void clearExpiredMsgs(boolean checkRemoteSubscriptionDeletion) throws InterruptedException;
}
