package progress.message.client;

public class EUnsupportedMgramException extends EGeneralException
{
    private static final int ERROR_ID = 111;

    public EUnsupportedMgramException()
    {
        super(ERROR_ID);
    }

    public EUnsupportedMgramException(String reason)
    {
        super(ERROR_ID, reason);
    }

}
