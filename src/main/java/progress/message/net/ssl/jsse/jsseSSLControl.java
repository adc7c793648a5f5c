/*
 * Gathers the key managers, trust managers and cipher suites that jsseSSLImpl turns into an
 * SSLContext. The configure methods fill the fields and report failure only by returning false,
 * printing the stack trace when debug is on. getSSLContext then builds the context from the
 * managers a JSSEConfigManager reports, and that manager is given this control. When a CRLCache is
 * supplied, the trust manager is wrapped by RevocationChecker, which runs the usual chain checks
 * first and then refuses any certificate the cache marks revoked.
 */
package progress.message.net.ssl.jsse;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.SSLUtil;

import progress.message.net.ssl.CRLCache;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.prAccessor;

/**
 * The TLS settings of a client or a server over the JDK's TLS (JSSE).
 */
public class jsseSSLControl implements ISSLControl
{
    /**
     * Passed to JSSEConfigManager in getContext as its server flag.
     */
    private final boolean m_server;
    private boolean m_debug = false;
    private KeyManager[] m_keyManagers = null;
    private TrustManager[] m_trustManagers = null;
    private String[] m_cipherSuites = null;

    /**
     * Package-private; jsseSSLImpl creates one with false for a client and true for a server.
     */
    jsseSSLControl(boolean server)
    {
        m_server = server;
    }

    public boolean configureKeyAndCertificate(String chain, String chainForm, String key, String keyForm,
                                              String password)
    {
        // Both the chain file and the key file are needed, because the entry below needs a key
        // together with its certificates.
        if (chain == null || key == null)
            return false;
        try
        {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty in-memory store, which must happen before any
            // entry is set.
            keys.load(null, null);
            // The key's own password only decrypts the key file; the entry is stored under alias
            // "key" with an empty password.
            keys.setKeyEntry("key", SSLUtil.readPrivateKey(key, password), new char[0], SSLUtil.readCertificates(chain));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The password must match the empty one the entry was stored with, or the factory
            // cannot recover the key.
            kmf.init(keys, new char[0]);
            m_keyManagers = kmf.getKeyManagers();
            return true;
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();
            return false;
        }
    }

    public boolean configureCipherSuites(Vector cipherSuites)
    {
        // Null or empty keeps the JDK's default suites, because m_cipherSuites stays null.
        if (cipherSuites == null || cipherSuites.isEmpty())
            return true;
        try
        {
            // Every requested suite must be supported, or nothing is stored. For example,
            // ["TLS_AES_128_GCM_SHA256", "X"] returns false.
            if (!Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()).containsAll(cipherSuites))
                return false;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
        // Every element must be a String, or toArray throws ArrayStoreException.
        m_cipherSuites = (String[]) cipherSuites.toArray(new String[cipherSuites.size()]);
        return true;
    }

    /**
     * @param caCertsDir the directory of the CA certificates, or null for the
     *        JDK's
     */
    public boolean configureTrustDecider(String caCertsDir, CRLCache crls)
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null directory makes the factory use the JDK's default trust store.
            if (caCertsDir == null)
                tmf.init((KeyStore) null);
            else
            {
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                // Each file in the directory is read as certificates, and any file that cannot be
                // read makes the whole method return false.
                File[] files = new File(caCertsDir).listFiles();
                for (int i = 0; i < files.length; i++)
                {
                    X509Certificate[] certs = SSLUtil.readCertificates(files[i].getPath());
                    // The alias combines the file name and the index, so a file ca.pem holding two
                    // certificates gives ca.pem-0 and ca.pem-1.
                    for (int j = 0; j < certs.length; j++)
                        trusted.setCertificateEntry(files[i].getName() + "-" + j, certs[j]);
                }
                tmf.init(trusted);
            }
            m_trustManagers = tmf.getTrustManagers();
            if (crls != null)
                m_trustManagers = new TrustManager[] {new RevocationChecker((X509TrustManager) m_trustManagers[0], crls)};
            return true;
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();
            return false;
        }
    }

    /** The SSLContext of these settings and this JVM's. */
    public Object getContext()
    {
        try
        {
            // The interface method declares no checked exceptions, so failures are rethrown
            // unchecked.
            return getSSLContext(new JSSEConfigManager(null, m_server, m_debug, this));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString(), e);
        }
    }

    public void setDebug(boolean on)
    {
        m_debug = on;
    }

    /**
     * The context of these settings and those configManager adds; the JDK's
     * default one if neither gives keys or trust.
     */
    public SSLContext getSSLContext(JSSEConfigManager configManager) throws IOException, GeneralSecurityException
    {
        KeyManager[] km = configManager.getKeyManagers();
        TrustManager[] tm = configManager.getTrustManagers();
        // With neither keys nor trust, the shared default context is used, which the javax.net.ssl
        // system properties configure.
        if (km == null && tm == null)
            return SSLContext.getDefault();
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context pick its default source.
        ctx.init(km, tm, null);
        return ctx;
    }

    /** The cipher suites to enable, or null for the JDK's defaults. */
    public String[] getEnabledCipherSuites()
    {
        return m_cipherSuites;
    }

    /** Own keys, or null if none were configured. */
    public KeyManager[] getKeyManagers()
    {
        return m_keyManagers;
    }

    /** The trust of configureTrustDecider, or null. */
    public TrustManager[] getTrustManagers()
    {
        return m_trustManagers;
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
            // The usual trust checks run first, so an untrusted chain fails before any CRL lookup.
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
            // Every certificate in the chain is checked, root included, and the first revoked one
            // ends the check.
            for (int i = 0; i < chain.length; i++)
            {
                if (m_crls.isRevoked(chain[i]))
                    throw new CertificateException(prAccessor.getString("CERTIFICATE_REVOKED") + chain[i].getSubjectX500Principal());
            }
        }
    }
}
