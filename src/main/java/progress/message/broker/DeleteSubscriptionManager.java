package progress.message.broker;

/**
 * Keeps track of the durable subscriptions whose stored messages are being
 * deleted. This broker deletes a subscription's messages as it deletes the
 * subscription, so none is ever under way.
 */
public final class DeleteSubscriptionManager
{
    /**
     * The highest message id a deletion under way for the client cid has
     * removed, or -1 if there is none.
     */
    public long getMaxDeleteMsgId(long cid)
    {
        return -1;
    }
}
