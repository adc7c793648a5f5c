/*
 * Unchecked EGeneralException that defaults to error id 101; the int constructors replace that id
 * with the caller's, with or without a reason text.
 */
package progress.message.client;

public class EConnectionLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 101;

    public EConnectionLimitExceeded()
    {
        super(ERROR_ID);
    }

    public EConnectionLimitExceeded(String reason)
    {
        super(ERROR_ID, reason);
    }

    public EConnectionLimitExceeded(int errorId)
    {
        super(errorId);
    }

    public EConnectionLimitExceeded(int errorId, String reason)
    {
        super(errorId, reason);
    }

}
