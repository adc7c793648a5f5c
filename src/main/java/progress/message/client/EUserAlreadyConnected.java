/*
 * Unchecked EGeneralException with error id 103, built with or without a reason text.
 */
package progress.message.client;

public class EUserAlreadyConnected extends EGeneralException
{
    private static final int ERROR_ID = 103;

    public EUserAlreadyConnected()
    {
        super(ERROR_ID);
    }

    public EUserAlreadyConnected(String reason)
    {
        super(ERROR_ID, reason);
    }

}
