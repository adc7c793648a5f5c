package com.bradetec.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;

import progress.message.net.ESocketConfigException;
import progress.message.net.ssl.jsse.jsseSSLControl;
import progress.message.net.ssl.prAccessor;
import progress.message.resources.prMessageFormat;

/**
 * The keys and trust of a JSSE TLS end: those configured on its control,
 * and for a server without its own certificate chain the key store its
 * settings name: SSL_KEYSTORE, SSL_KEYSTORE_PASSWORD and SSL_KEYSTORE_TYPE
 * (default PKCS12).
 */
public class JSSEConfigManager
{
    private final Properties m_props;
    private final boolean m_server;
    private final boolean m_debug;
    private final jsseSSLControl m_control;

    /**
     * @param props the settings of the acceptor or connection, or null
     */
    public JSSEConfigManager(Properties props, boolean server, boolean debug, jsseSSLControl control)
    {
        m_props = props;
        m_server = server;
        m_debug = debug;
        m_control = control;
    }

    /**
     * @return null for none of its own
     */
    public KeyManager[] getKeyManagers() throws IOException, GeneralSecurityException
    {
        String file = m_props == null ? null : m_props.getProperty("SSL_KEYSTORE");
        if (m_control.getKeyManagers() != null || !m_server || file == null)
            return m_control.getKeyManagers();
        try
        {
            char[] password = m_props.getProperty("SSL_KEYSTORE_PASSWORD", "").toCharArray();
            KeyStore keys = KeyStore.getInstance(m_props.getProperty("SSL_KEYSTORE_TYPE", "PKCS12"));
            InputStream in = new FileInputStream(file);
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
            return kmf.getKeyManagers();
        }
        catch (Exception e)
        {
            if (m_debug)
                e.printStackTrace();
            throw new ESocketConfigException(prMessageFormat.format(prAccessor.getString("TLS_SETUP_FAILED"), new Object[] {file, e}));
        }
    }

    /**
     * @return null for the JDK's
     */
    public TrustManager[] getTrustManagers()
    {
        return m_control.getTrustManagers();
    }
}
