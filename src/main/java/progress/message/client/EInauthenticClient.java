/*
 * Security-family exception with error id 404, built with or without a reason text.
 */
package progress.message.client;

public class EInauthenticClient extends ESecurityGeneralException
{
    private static final int ERROR_ID = 404;

    public EInauthenticClient()
    {
        super(ERROR_ID);
    }

    public EInauthenticClient(String reason)
    {
        super(ERROR_ID, reason);
    }

}
