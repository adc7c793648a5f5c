/*
 * Security-family exception with error id 405, built with or without a reason text.
 */
package progress.message.client;

public class EInauthenticBroker extends ESecurityGeneralException
{
    private static final int ERROR_ID = 405;

    public EInauthenticBroker()
    {
        super(ERROR_ID);
    }

    public EInauthenticBroker(String reason)
    {
        super(ERROR_ID, reason);
    }

}
