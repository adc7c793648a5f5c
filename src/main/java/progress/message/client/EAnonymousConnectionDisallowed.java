/*
 * Security-family exception carrying error id 407 through ESecurityGeneralException, built with or
 * without a reason text.
 */
package progress.message.client;

public class EAnonymousConnectionDisallowed extends ESecurityGeneralException
{
    private static final int ERROR_ID = 407;

    public EAnonymousConnectionDisallowed()
    {
        super(ERROR_ID);
    }

    public EAnonymousConnectionDisallowed(String reason)
    {
        super(ERROR_ID, reason);
    }

}
