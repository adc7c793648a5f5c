/*
 * Base of the security exceptions, which defaults to error id 400. Subclasses pass their own ids
 * through the int constructors, and the reason-and-cause constructor keeps a cause that getCause
 * returns.
 */
package progress.message.client;

public class ESecurityGeneralException extends EGeneralException
{
    private static final int ERROR_ID = 400;

    public ESecurityGeneralException()
    {
        super(ERROR_ID);
    }

    public ESecurityGeneralException(String reason)
    {
        super(ERROR_ID, reason);
    }

    public ESecurityGeneralException(String reason, Throwable cause)
    {
        super(ERROR_ID, reason, cause);
    }

    public ESecurityGeneralException(int errorId)
    {
        super(errorId);
    }

    public ESecurityGeneralException(int errorId, String reason)
    {
        super(errorId, reason);
    }

}
