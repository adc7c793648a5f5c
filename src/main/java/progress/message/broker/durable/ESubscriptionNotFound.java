package progress.message.broker.durable;

import progress.message.client.EGeneralException;

/**
 * A client context that holds no durable subscription.
 */
public class ESubscriptionNotFound extends EGeneralException
{
    public ESubscriptionNotFound(String msg)
    {
        super(-1, msg);
    }
}
