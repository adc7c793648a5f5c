/*
 * Unchecked EGeneralException with error id 108, with or without a reason text.
 */
package progress.message.client;

public class EInterrupted extends EGeneralException
{
    private static final int ERROR_ID = 108;

    public EInterrupted()
    {
        super(ERROR_ID);
    }

    public EInterrupted(String reason)
    {
        super(ERROR_ID, reason);
    }

}
