package progress.message.client;

/**
 * Thrown where an mgram of a format version this code does not read comes
 * along. It is unchecked, and apart from the EGeneralException family, so
 * that a handler of that family does not take it for a broker error.
 */
public class EUnsupportedMgramException extends RuntimeException
{
    public EUnsupportedMgramException(String reason)
    {
        super(reason);
    }
}
