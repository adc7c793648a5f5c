package progress.message.net.https;

import progress.message.security.cert.X509Certificate;

/**
 * A socket over HTTPS, which knows the server's certificates.
 */
public interface IHttpsSocket
{
    /** The server's certificate, or null if none is known yet. */
    public X509Certificate getPeerCertificate();

    /** The server's certificate chain, its own first, or null. */
    public X509Certificate[] getPeerCertificateChain();
}
