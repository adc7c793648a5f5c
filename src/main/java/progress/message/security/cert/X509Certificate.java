package progress.message.security.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate, read with the JDK's certificate factory.
 */
public class X509Certificate
{
    private java.security.cert.X509Certificate m_cert;

    /**
     * For a subclass that reads the certificate in its own way, and so
     * answers itself; getCertificate gives null.
     */
    protected X509Certificate()
    {
    }

    /**
     * @param encoded the certificate in DER or PEM form
     * @exception ECertificateException if the data is no certificate
     */
    public X509Certificate(byte[] encoded)
    {
        try
        {
            m_cert = (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        }
        catch (Exception e)
        {
            throw new ECertificateException("Not an X.509 certificate: " + e.getMessage(), e);
        }
    }

    /**
     * The JDK's form of the certificate.
     */
    public java.security.cert.X509Certificate getCertificate()
    {
        return m_cert;
    }

    /**
     * The exception of a method this certificate cannot answer.
     */
    protected ECertificateException getECertificateException(String method)
    {
        return new ECertificateException(getClass().getName() + " does not support " + method, null);
    }
}
