package progress.message.net.ssl;

/**
 * A source of certificate revocation lists. A store is bound to the
 * {@link CRLCache} that holds the CRLs it gives, then initialized; the cache
 * asks it for a CRL by distribution point when a {@link CRLCachePolicy} says
 * that CRL is due.
 */
public abstract class CRLStore
{
    /**
     * Reads the store's settings and readies it.
     *
     * @throws InvalidCRLStoreParametersException if the settings are wrong
     */
    public abstract void init() throws InvalidCRLStoreParametersException;

    /**
     * Releases the store and resets its cache.
     */
    public abstract void cleanup();

    /**
     * Binds the cache that this store fills.
     */
    public abstract void bind(CRLCache cache);

    /**
     * The CRL, in DER form, issued by issuerName, or null.
     */
    public abstract byte[] getCRLByIssuer(String issuerName);

    /**
     * The CRL, in DER form, found at distributionPoint, or null.
     */
    public abstract byte[] getCRLByDP(String distributionPoint);
}
