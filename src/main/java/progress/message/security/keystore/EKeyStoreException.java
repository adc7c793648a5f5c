package progress.message.security.keystore;

import progress.message.client.ESecurityGeneralException;

/**
 * Thrown when a key store cannot be read, written or changed as asked.
 */
public class EKeyStoreException extends ESecurityGeneralException
{
    public EKeyStoreException(String reason)
    {
        super(reason);
    }
}
