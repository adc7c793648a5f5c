/*
 * Unchecked EGeneralException with error id 107, with or without a reason text.
 */
package progress.message.client;

public class ENotConnected extends EGeneralException
{
    private static final int ERROR_ID = 107;

    public ENotConnected()
    {
        super(ERROR_ID);
    }

    public ENotConnected(String reason)
    {
        super(ERROR_ID, reason);
    }

}
