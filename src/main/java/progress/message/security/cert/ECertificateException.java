package progress.message.security.cert;

import progress.message.client.ESecurityGeneralException;

/**
 * Thrown when a certificate cannot be read.
 */
public class ECertificateException extends ESecurityGeneralException
{
    public ECertificateException(String reason, Exception cause)
    {
        super(reason, cause);
    }
}
