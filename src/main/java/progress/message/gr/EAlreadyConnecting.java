package progress.message.gr;

import progress.message.client.EGeneralException;

/**
 * A remote broker asked again to convert the connection it is converting.
 */
public class EAlreadyConnecting extends EGeneralException
{
    private static final int ERROR_ID = 165;

    public EAlreadyConnecting()
    {
        super(ERROR_ID);
    }

    public EAlreadyConnecting(String reason)
    {
        super(ERROR_ID, reason);
    }
}
