/*
 * Unchecked EGeneralException with error id 102, built with or without a reason text.
 */
package progress.message.client;

public class EAlreadyConnected extends EGeneralException
{
    private static final int ERROR_ID = 102;

    public EAlreadyConnected()
    {
        super(ERROR_ID);
    }

    public EAlreadyConnected(String reason)
    {
        super(ERROR_ID, reason);
    }

}
