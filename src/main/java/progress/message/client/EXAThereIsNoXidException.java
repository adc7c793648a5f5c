/*
 * Unchecked EGeneralException with error id 112, built with or without a reason text.
 */
package progress.message.client;

public class EXAThereIsNoXidException extends EGeneralException
{
    private static final int ERROR_ID = 112;

    public EXAThereIsNoXidException()
    {
        super(ERROR_ID);
    }

    public EXAThereIsNoXidException(String reason)
    {
        super(ERROR_ID, reason);
    }

}
