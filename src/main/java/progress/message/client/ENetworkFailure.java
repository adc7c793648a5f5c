/*
 * Unchecked EGeneralException with error id 106, with or without a reason text.
 */
package progress.message.client;

public class ENetworkFailure extends EGeneralException
{
    private static final int ERROR_ID = 106;

    public ENetworkFailure()
    {
        super(ERROR_ID);
    }

    public ENetworkFailure(String reason)
    {
        super(ERROR_ID, reason);
    }

}
