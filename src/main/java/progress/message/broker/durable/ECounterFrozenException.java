package progress.message.broker.durable;

import progress.message.client.EGeneralException;

/**
 * The message counters of a durable subscription that is going away no
 * longer change (DurableCCTracker.freeze).
 */
public class ECounterFrozenException extends EGeneralException
{
    public ECounterFrozenException()
    {
        super(-1);
    }
}
