package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * TLS sockets over the JDK's TLS. A server socket takes its settings from the
 * acceptor's properties:
 * <ul>
 * <li>SSL_KEYSTORE, SSL_KEYSTORE_PASSWORD, SSL_KEYSTORE_TYPE (default PKCS12):
 * the key store holding the broker's key and certificate chain;</li>
 * <li>SSL_CLIENT_AUTHENTICATION: "true" to require a client certificate,
 * issued by one of the CA certificates in SSL_CA_CERTIFICATES_DIR;</li>
 * <li>SSL_CIPHER_SUITES, SSL_TLS_PREFERRED_PROTOCOLS: comma separated lists
 * that narrow what the JDK enables.</li>
 * </ul>
 */
public class ProgressSslSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal requestor, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        SSLContext ctx = createServerContext(properties);
        SSLServerSocket socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, backlog,
            bindAddr == null ? null : bindAddr.getDelegateInetAddress());
        socket.setNeedClientAuth("true".equalsIgnoreCase(properties.getProperty("SSL_CLIENT_AUTHENTICATION")));
        String suites = properties.getProperty("SSL_CIPHER_SUITES");
        if (suites != null)
            socket.setEnabledCipherSuites(suites.split("\\s*,\\s*"));
        String protocols = properties.getProperty("SSL_TLS_PREFERRED_PROTOCOLS");
        if (protocols != null)
            socket.setEnabledProtocols(protocols.split("\\s*,\\s*"));
        return new ProgressServerSocket(socket);
    }

    public ProgressSocket createProgressSocket(Principal requestor, String hostAddress, int port,
                                               Object targetEndPointID, IHttpProxyConfig pConfig)
        throws IOException
    {
        return new ProgressSocket(SSLSocketFactory.getDefault().createSocket(hostAddress, port));
    }

    private static SSLContext createServerContext(Properties properties) throws ESocketConfigException
    {
        String keyStoreFile = properties.getProperty("SSL_KEYSTORE");
        if (keyStoreFile == null)
            throw new ESocketConfigException("No key store (SSL_KEYSTORE) is set for the TLS acceptor");
        try
        {
            char[] password = properties.getProperty("SSL_KEYSTORE_PASSWORD", "").toCharArray();
            KeyStore keys = KeyStore.getInstance(properties.getProperty("SSL_KEYSTORE_TYPE", "PKCS12"));
            InputStream in = new FileInputStream(keyStoreFile);
            try
            {
                keys.load(in, password);
            }
            finally
            {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), createTrustManagers(properties.getProperty("SSL_CA_CERTIFICATES_DIR")), null);
            return ctx;
        }
        catch (Exception e)
        {
            throw new ESocketConfigException("Unable to set up TLS from key store " + keyStoreFile + ": " + e);
        }
    }

    /**
     * Trusts the certificates in the files of caDir, or the JDK's default CAs
     * if it is null.
     */
    private static TrustManager[] createTrustManagers(String caDir) throws Exception
    {
        if (caDir == null)
            return null;
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        File[] files = new File(caDir).listFiles();
        if (files == null)
            throw new ESocketConfigException("Not a directory: " + caDir);
        for (int i = 0; i < files.length; i++)
        {
            InputStream in = new FileInputStream(files[i]);
            try
            {
                for (Certificate cert : cf.generateCertificates(in))
                    trusted.setCertificateEntry(files[i].getName() + "-" + trusted.size(), cert);
            }
            finally
            {
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }
}
