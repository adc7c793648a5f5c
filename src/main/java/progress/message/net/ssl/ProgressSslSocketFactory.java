package progress.message.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.resources.prMessageFormat;

/**
 * TLS sockets over the JDK's TLS. A server socket takes its settings from the
 * acceptor's properties:
 * <ul>
 * <li>SSL_KEYSTORE, SSL_KEYSTORE_PASSWORD, SSL_KEYSTORE_TYPE (default PKCS12):
 * the key store holding the broker's key and certificate chain;</li>
 * <li>SSL_CLIENT_AUTHENTICATION: "true" to require a client certificate,
 * issued by one of the CA certificates in SSL_CA_CERTIFICATES_DIR;</li>
 * <li>SSL_CIPHER_SUITES, SSL_TLS_PREFERRED_PROTOCOLS: comma separated lists
 * that narrow what the JDK enables;</li>
 * <li>the CRL stores whose certificate revocation lists refuse a revoked
 * peer: SSL_CRL_STORE_DIR, a directory of CRL files or a comma separated
 * list of them, and an LDAP directory at SSL_CRL_LDAP_URL, with
 * SSL_CRL_LDAP_BACKUP_URL, SSL_CRL_LDAP_PRINCIPAL and
 * SSL_CRL_LDAP_CREDENTIALS for simple authentication, holding the CRLs of the
 * entries named in SSL_CRL_LDAP_DISTRIBUTION_POINTS (separated by ';'), each
 * fetched again every SSL_CRL_REFRESH_INTERVAL seconds (default 3600).</li>
 * </ul>
 */
public class ProgressSslSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal requestor, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        final CRLCache crls = createCRLCache(properties);
        SSLServerSocket socket;
        try
        {
            SSLContext ctx = createServerContext(properties, crls);
            socket = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, backlog,
                bindAddr == null ? null : bindAddr.getDelegateInetAddress());
        }
        catch (IOException | RuntimeException e)
        {
            if (crls != null)
                crls.close();
            throw e;
        }
        socket.setNeedClientAuth("true".equalsIgnoreCase(properties.getProperty("SSL_CLIENT_AUTHENTICATION")));
        String suites = properties.getProperty("SSL_CIPHER_SUITES");
        if (suites != null)
            socket.setEnabledCipherSuites(suites.split("\\s*,\\s*"));
        String protocols = properties.getProperty("SSL_TLS_PREFERRED_PROTOCOLS");
        if (protocols != null)
            socket.setEnabledProtocols(protocols.split("\\s*,\\s*"));
        if (crls == null)
            return new ProgressServerSocket(socket);
        return new ProgressServerSocket(socket)
        {
            public void close() throws IOException
            {
                crls.close();
                super.close();
            }
        };
    }

    public ProgressSocket createProgressSocket(Principal requestor, String hostAddress, int port,
                                               Object targetEndPointID, IHttpProxyConfig pConfig)
        throws IOException
    {
        return new ProgressSocket(SSLSocketFactory.getDefault().createSocket(hostAddress, port));
    }

    private static SSLContext createServerContext(Properties properties, CRLCache crls) throws ESocketConfigException
    {
        String keyStoreFile = properties.getProperty("SSL_KEYSTORE");
        if (keyStoreFile == null)
            throw new ESocketConfigException(prAccessor.getString("NO_KEYSTORE"));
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
            TrustManager[] tms = createTrustManagers(properties.getProperty("SSL_CA_CERTIFICATES_DIR"));
            if (crls != null)
                tms = new TrustManager[] {new RevocationChecker((X509TrustManager) tms[0], crls)};
            ctx.init(kmf.getKeyManagers(), tms, null);
            return ctx;
        }
        catch (Exception e)
        {
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("TLS_SETUP_FAILED"), new Object[] {keyStoreFile, e}));
        }
    }

    /**
     * Trusts the certificates in the files of caDir, or the JDK's default CAs
     * if it is null.
     */
    private static TrustManager[] createTrustManagers(String caDir) throws Exception
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (caDir == null)
        {
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        File[] files = new File(caDir).listFiles();
        if (files == null)
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("NOT_A_DIRECTORY"), new Object[] {caDir}));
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
        tmf.init(trusted);
        return tmf.getTrustManagers();
    }

    /**
     * The cache of the CRLs of the stores the properties name, or null if
     * they name none.
     */
    private static CRLCache createCRLCache(Properties properties) throws ESocketConfigException
    {
        ArrayList<CRLStore> stores = new ArrayList<CRLStore>();
        String dir = properties.getProperty("SSL_CRL_STORE_DIR");
        if (dir != null)
            stores.add(new FSCRLStore(new FSCRLStoreParameters(dir)));
        String url = properties.getProperty("SSL_CRL_LDAP_URL");
        if (url != null)
        {
            LDAPCRLStore ldap = new LDAPCRLStore();
            ldap.setPrimaryCRLStoreParameters(ldapParameters(url, properties));
            String backup = properties.getProperty("SSL_CRL_LDAP_BACKUP_URL");
            if (backup != null)
                ldap.setBackupCRLStoreParameters(ldapParameters(backup, properties));
            stores.add(ldap);
            long refresh = Long.parseLong(properties.getProperty("SSL_CRL_REFRESH_INTERVAL", "3600"));
            String[] dps = properties.getProperty("SSL_CRL_LDAP_DISTRIBUTION_POINTS", "").split("\\s*;\\s*");
            for (int i = 0; i < dps.length; i++)
            {
                if (dps[i].length() > 0)
                    CRLCachePolicy.addPolicy(null, dps[i], refresh, -1);
            }
        }
        if (stores.isEmpty())
            return null;
        try
        {
            return new CRLCache(stores.toArray(new CRLStore[stores.size()]));
        }
        catch (InvalidCRLStoreParametersException e)
        {
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("INVALID_CRL_STORE"), new Object[] {e.getMessage()}));
        }
    }

    private static LDAPCRLStoreParameters ldapParameters(String url, Properties properties)
    {
        String principal = properties.getProperty("SSL_CRL_LDAP_PRINCIPAL");
        return new LDAPCRLStoreParameters(url, principal == null ? LDAPCRLStoreParameters.AUTH_NONE : LDAPCRLStoreParameters.AUTH_SIMPLE,
                                          principal, properties.getProperty("SSL_CRL_LDAP_CREDENTIALS"));
    }

    /**
     * Refuses, after the usual checks, a certificate chain that holds a
     * revoked certificate.
     */
    private static final class RevocationChecker implements X509TrustManager
    {
        private final X509TrustManager m_trust;
        private final CRLCache m_crls;

        RevocationChecker(X509TrustManager trust, CRLCache crls)
        {
            m_trust = trust;
            m_crls = crls;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            m_trust.checkClientTrusted(chain, authType);
            checkRevoked(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            m_trust.checkServerTrusted(chain, authType);
            checkRevoked(chain);
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return m_trust.getAcceptedIssuers();
        }

        private void checkRevoked(X509Certificate[] chain) throws CertificateException
        {
            for (int i = 0; i < chain.length; i++)
            {
                if (m_crls.isRevoked(chain[i]))
                    throw new CertificateException(prAccessor.getString("CERTIFICATE_REVOKED") + chain[i].getSubjectX500Principal());
            }
        }
    }
}
