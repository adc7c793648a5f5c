package progress.message.net.ssl;

/**
 * Thrown when a CRL store's settings are wrong or name no server that can be
 * reached.
 */
public class InvalidCRLStoreParametersException extends Exception
{
    public InvalidCRLStoreParametersException(String reason)
    {
        super(reason);
    }
}
