/*
 * Security-family exception with error id 408, built with or without a reason text.
 */
package progress.message.client;

public class EIntegrityCompromised extends ESecurityGeneralException
{
    private static final int ERROR_ID = 408;

    public EIntegrityCompromised()
    {
        super(ERROR_ID);
    }

    public EIntegrityCompromised(String reason)
    {
        super(ERROR_ID, reason);
    }

}
