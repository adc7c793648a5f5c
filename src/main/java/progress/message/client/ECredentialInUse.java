/*
 * Security-family exception with error id 406, built with or without a reason text.
 */
package progress.message.client;

public class ECredentialInUse extends ESecurityGeneralException
{
    private static final int ERROR_ID = 406;

    public ECredentialInUse()
    {
        super(ERROR_ID);
    }

    public ECredentialInUse(String reason)
    {
        super(ERROR_ID, reason);
    }

}
