/*
 * Unchecked EGeneralException that defaults to error id 100. The other constructors take the
 * caller's id, and the three-argument one keeps a cause that getCause returns.
 */
package progress.message.client;

public class EConnectFailure extends EGeneralException
{
    private static final int ERROR_ID = 100;

    public EConnectFailure()
    {
        super(ERROR_ID);
    }

    public EConnectFailure(String reason)
    {
        super(ERROR_ID, reason);
    }

    public EConnectFailure(int errorId)
    {
        super(errorId);
    }

    public EConnectFailure(int errorId, String reason)
    {
        super(errorId, reason);
    }

    public EConnectFailure(int errorId, String reason, Throwable cause)
    {
        super(errorId, reason, cause);
    }

}
