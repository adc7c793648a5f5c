/*
 * Security exception with error id 402 when built from a reason alone; the int constructors take
 * the caller's id, with or without a reason.
 */
package progress.message.client;

public class ESecuritySemanticsViolation extends ESecurityGeneralException
{
    private static final int ERROR_ID = 402;

    public ESecuritySemanticsViolation(String reason)
    {
        super(ERROR_ID, reason);
    }

    public ESecuritySemanticsViolation(int errorId)
    {
        super(errorId);
    }

    public ESecuritySemanticsViolation(int errorId, String reason)
    {
        super(errorId, reason);
    }

}
