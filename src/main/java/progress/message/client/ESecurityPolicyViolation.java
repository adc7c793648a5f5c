/*
 * Security exception with error id 401 unless the caller gives another id; every constructor
 * requires a reason text.
 */
package progress.message.client;

public class ESecurityPolicyViolation extends ESecurityGeneralException
{
    private static final int ERROR_ID = 401;

    public ESecurityPolicyViolation(String reason)
    {
        super(ERROR_ID, reason);
    }

    public ESecurityPolicyViolation(int errorId, String reason)
    {
        super(errorId, reason);
    }

}
