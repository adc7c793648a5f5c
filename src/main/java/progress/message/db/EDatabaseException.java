package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * The broker's database failed.
 */
public class EDatabaseException extends EGeneralException
{
    private static final int ERROR_ID = 1600;

    public EDatabaseException(String reason)
    {
        super(ERROR_ID, reason);
    }
}
