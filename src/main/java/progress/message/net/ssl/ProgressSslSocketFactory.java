package progress.message.net.ssl;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

import com.bradetec.security.ssl.SSLUtil;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.resources.prMessageFormat;

/**
 * TLS sockets of the TLS implementation this JVM uses (getSSLImpl). A server
 * socket takes its settings from the acceptor's properties:
 * <ul>
 * <li>SSL_CERTIFICATE_CHAIN (PEM), SSL_PRIVATE_KEY (PKCS #8) and
 * SSL_PRIVATE_KEY_PASSWORD if the key is encrypted: the broker's certificate
 * chain and key; or, with the JDK's TLS, SSL_KEYSTORE, SSL_KEYSTORE_PASSWORD,
 * SSL_KEYSTORE_TYPE (default PKCS12): the key store holding them;</li>
 * <li>SSL_CLIENT_AUTHENTICATION: "true" to require a client certificate,
 * issued by one of the CA certificates in SSL_CA_CERTIFICATES_DIR;</li>
 * <li>SSL_CIPHER_SUITES, SSL_TLS_PREFERRED_PROTOCOLS: comma separated lists
 * that narrow what the implementation enables;</li>
 * <li>with the JDK's TLS, the CRL stores whose certificate revocation lists
 * refuse a revoked peer: SSL_CRL_STORE_DIR, a directory of CRL files or a comma separated
 * list of them, and an LDAP directory at SSL_CRL_LDAP_URL, with
 * SSL_CRL_LDAP_BACKUP_URL, SSL_CRL_LDAP_PRINCIPAL and
 * SSL_CRL_LDAP_CREDENTIALS for simple authentication, holding the CRLs of the
 * entries named in SSL_CRL_LDAP_DISTRIBUTION_POINTS (separated by ';'), each
 * fetched again every SSL_CRL_REFRESH_INTERVAL seconds (default 3600).</li>
 * </ul>
 */
public class ProgressSslSocketFactory extends ProgressSocketFactory
{
    /**
     * The JVM setting that names the class of the TLS implementation, an
     * ISSLImpl; by default the JDK's.
     */
    public static final String SSL_PROVIDER_CLASS = "SSL_PROVIDER_CLASS";

    private static final String JSSE_IMPL = "progress.message.net.ssl.jsse.jsseSSLImpl";

    /**
     * The TLS implementation the JVM setting SSL_PROVIDER_CLASS names.
     */
    public static ISSLImpl getSSLImpl() throws ESocketConfigException
    {
        String name = SSLUtil.getProperty(null, SSL_PROVIDER_CLASS, JSSE_IMPL);
        try
        {
            return (ISSLImpl) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("NO_SSL_IMPL"), new Object[] {name, e}));
        }
    }

    public ProgressServerSocket createProgressServerSocket(Principal requestor, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        final CRLCache crls = createCRLCache(properties);
        final ISSLServerSocket socket;
        try
        {
            ISSLImpl impl = getSSLImpl();
            ISSLControl control = impl.createSSLServerControl();
            if (properties.getProperty("SSL_CERTIFICATE_CHAIN") != null || properties.getProperty("SSL_KEYSTORE") == null)
            {
                if (!control.configureKeyAndCertificate(properties.getProperty("SSL_CERTIFICATE_CHAIN"),
                        properties.getProperty("SSL_CERTIFICATE_CHAIN_FORM", "LIST"), properties.getProperty("SSL_PRIVATE_KEY"),
                        properties.getProperty("SSL_PRIVATE_KEY_FORM", "PKCS8"), properties.getProperty("SSL_PRIVATE_KEY_PASSWORD")))
                    throw new ESocketConfigException(progress.message.net.prAccessor.getString("CertLoadFailure"));
            }
            String suites = properties.getProperty("SSL_CIPHER_SUITES");
            if (!control.configureCipherSuites(SSLUtil.getCipherSuites(suites, false)))
                throw new ESocketConfigException(progress.message.net.prAccessor.getString("CipherSuiteConfig") + suites);
            if ("true".equalsIgnoreCase(properties.getProperty("SSL_CLIENT_AUTHENTICATION"))
                && !control.configureTrustDecider(properties.getProperty("SSL_CA_CERTIFICATES_DIR"), crls))
                throw new ESocketConfigException(progress.message.net.prAccessor.getString("CACertLoadFailure"));
            socket = impl.createSSLServerSocket(bindAddr, port, backlog, control, properties);
        }
        catch (IOException | RuntimeException e)
        {
            if (crls != null)
                crls.close();
            throw e;
        }
        return new ProgressServerSocket(socket.getImpl())
        {
            public ProgressSocket accept() throws IOException
            {
                return new ProgressSocket(socket.accept().getImpl());
            }

            public void close() throws IOException
            {
                if (crls != null)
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
}
