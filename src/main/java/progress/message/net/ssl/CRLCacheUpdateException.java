package progress.message.net.ssl;

/**
 * Thrown when a CRL cache cannot obtain the CRL that a policy names.
 */
public class CRLCacheUpdateException extends Exception
{
    public CRLCacheUpdateException(String reason)
    {
        super(reason);
    }
}
