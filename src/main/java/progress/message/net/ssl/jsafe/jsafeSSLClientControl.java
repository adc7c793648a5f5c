package progress.message.net.ssl.jsafe;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import com.bradetec.security.ssl.SSLUtil;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLParams;

import progress.message.net.ssl.CRLCache;
import progress.message.net.ssl.ISSLControl;
import progress.message.resources.prMessageFormat;

/**
 * The TLS settings of a client of the JSAFE implementation, held in the
 * toolkit's SSLParams. With neither a chain and key nor a CA directory it
 * takes this JVM's TLS defaults (javax.net.ssl.keyStore, trustStore).
 */
public class jsafeSSLClientControl implements ISSLControl
{
    protected final SSLParams m_params = new SSLParams();
    protected boolean m_debug = false;

    public boolean configureKeyAndCertificate(String chain, String chainForm, String key, String keyForm,
                                              String password)
    {
        try
        {
            m_params.setCertificateChain(SSLUtil.readCertificates(chain), SSLUtil.readPrivateKey(key, password));
            return true;
        }
        catch (Exception e)
        {
            trace(prAccessor.getString("STR008") + e);
            return false;
        }
    }

    public boolean configureCipherSuites(Vector cipherSuites)
    {
        if (cipherSuites == null || cipherSuites.isEmpty())
            return true;
        CipherSuite[] suites = new CipherSuite[cipherSuites.size()];
        for (int i = 0; i < suites.length; i++)
            suites[i] = new CipherSuite((String) cipherSuites.get(i));
        try
        {
            m_params.setCipherSuites(suites);
            return true;
        }
        catch (Exception e)
        {
            trace(prAccessor.getString("STR009") + " " + e);
            return false;
        }
    }

    /**
     * @param crls not supported here: a control given CRLs refuses them
     */
    public boolean configureTrustDecider(String caCertsDir, CRLCache crls)
    {
        if (crls != null)
        {
            trace(prMessageFormat.format(prAccessor.getString("STR004"), new Object[] {crls, "no CRLs here"}));
            return false;
        }
        File[] files = caCertsDir == null ? null : new File(caCertsDir).listFiles();
        if (files == null || files.length == 0)
        {
            trace(prAccessor.getString(isServer() ? "STR010" : "STR001"));
            return false;
        }
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                java.security.cert.X509Certificate[] certs = SSLUtil.readCertificates(files[i].getPath());
                for (int j = 0; j < certs.length; j++)
                    m_params.addTrustedCertificate(certs[j]);
            }
            catch (Exception e)
            {
                trace(prMessageFormat.format(prAccessor.getString(isServer() ? "STR003" : "STR002"), new Object[] {files[i], e}));
                return false;
            }
        }
        return true;
    }

    /** The toolkit's SSLParams. */
    public Object getContext()
    {
        return m_params;
    }

    public void setDebug(boolean on)
    {
        m_debug = on;
    }

    /**
     * Takes the protocol versions of the setting SSL_TLS_PREFERRED_PROTOCOLS
     * (a comma separated list) of properties, or of this JVM if it is null.
     */
    public void setProtocolVersions(Object properties)
    {
        String protocols = SSLUtil.getProperty((Properties) properties, "SSL_TLS_PREFERRED_PROTOCOLS", null);
        if (protocols != null)
            m_params.setProtocolVersions(protocols.trim().split("\\s*,\\s*"));
    }

    protected boolean isServer()
    {
        return false;
    }

    private void trace(String text)
    {
        if (m_debug)
            System.out.println(text);
    }
}
