package progress.message.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import progress.message.security.cert.X509Certificate;

/**
 * A TLS connection of an ISSLImpl.
 */
public interface ISSLSocket
{
    /** The socket to read and write. */
    public Socket getImpl();

    /** The peer's certificate, or null if it showed none. */
    public X509Certificate getPeerCertificate();

    /** The peer's certificate chain, its own first, or null. */
    public X509Certificate[] getPeerCertificateChain();

    public InetAddress getInetAddress();

    public String getCipherSuite();

    public void startHandshake() throws IOException;

    public void setSoTimeout(int timeout) throws IOException;
}
