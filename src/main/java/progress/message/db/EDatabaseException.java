package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * Thrown where the broker's message store fails to read or write.
 */
public class EDatabaseException extends EGeneralException
{
    private static final int ERROR_ID = 1600;

    public EDatabaseException(String reason, Throwable cause)
    {
        super(ERROR_ID, reason, cause);
    }
}
