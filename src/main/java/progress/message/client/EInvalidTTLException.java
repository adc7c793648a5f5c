/*
 * Unchecked EGeneralException with error id 110, built with or without a reason text.
 */
package progress.message.client;

public class EInvalidTTLException extends EGeneralException
{
    private static final int ERROR_ID = 110;

    public EInvalidTTLException()
    {
        super(ERROR_ID);
    }

    public EInvalidTTLException(String reason)
    {
        super(ERROR_ID, reason);
    }

}
