/*
 * Unchecked EGeneralException with error id 104, built with or without a reason text.
 */
package progress.message.client;

public class EBrokerVersionMismatch extends EGeneralException
{
    private static final int ERROR_ID = 104;

    public EBrokerVersionMismatch()
    {
        super(ERROR_ID);
    }

    public EBrokerVersionMismatch(String reason)
    {
        super(ERROR_ID, reason);
    }

}
