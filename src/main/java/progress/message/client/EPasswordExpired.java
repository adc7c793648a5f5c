/*
 * Security-family exception with error id 403, built with or without a reason text.
 */
package progress.message.client;

public class EPasswordExpired extends ESecurityGeneralException
{
    private static final int ERROR_ID = 403;

    public EPasswordExpired()
    {
        super(ERROR_ID);
    }

    public EPasswordExpired(String reason)
    {
        super(ERROR_ID, reason);
    }

}
