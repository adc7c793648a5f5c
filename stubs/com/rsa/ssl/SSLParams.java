/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): the settings
 * of the toolkit's TLS sockets, carried out by the JDK's TLS (JSSE).
 */
package com.rsa.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLParams
{
    private java.security.cert.X509Certificate[] m_chain = null;
    private PrivateKey m_key = null;
    private final List<java.security.cert.X509Certificate> m_trusted = new ArrayList<java.security.cert.X509Certificate>();
    private boolean m_clientAuth = false;
    private String[] m_cipherSuites = null;
    private String[] m_protocols = null;

    /** The certificate chain, own certificate first, and its private key. */
    public void setCertificateChain(java.security.cert.X509Certificate[] chain, PrivateKey key)
    {
        m_chain = chain;
        m_key = key;
    }

    /** A CA whose certificates the peer's chain may end in. */
    public void addTrustedCertificate(java.security.cert.X509Certificate ca)
    {
        m_trusted.add(ca);
    }

    /** Whether a server asks for and requires the client's certificate. */
    public void setClientAuthentication(boolean required)
    {
        m_clientAuth = required;
    }

    /**
     * @exception SSLException if the JDK does not support one of them
     */
    public void setCipherSuites(CipherSuite[] suites) throws SSLException
    {
        List<String> supported = Arrays.asList(defaultContext().getSupportedSSLParameters().getCipherSuites());
        String[] names = new String[suites.length];
        for (int i = 0; i < suites.length; i++)
        {
            names[i] = suites[i].getCipherSuiteName();
            if (!supported.contains(names[i]))
                throw new SSLException("Unsupported cipher suite " + names[i]);
        }
        m_cipherSuites = names;
    }

    /** The protocol versions to enable, such as TLSv1.2. */
    public void setProtocolVersions(String[] protocols)
    {
        m_protocols = protocols;
    }

    /**
     * Layers TLS over socket, as the client or the server end.
     */
    javax.net.ssl.SSLSocket layer(Socket socket, String host, boolean client) throws IOException
    {
        try
        {
            KeyManager[] km = null;
            TrustManager[] tm = null;
            if (m_chain != null)
            {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(null, null);
                keys.setKeyEntry("key", m_key, new char[0], m_chain);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, new char[0]);
                km = kmf.getKeyManagers();
            }
            if (!m_trusted.isEmpty())
            {
                KeyStore cas = KeyStore.getInstance("PKCS12");
                cas.load(null, null);
                for (int i = 0; i < m_trusted.size(); i++)
                    cas.setCertificateEntry("ca" + i, m_trusted.get(i));
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(cas);
                tm = tmf.getTrustManagers();
            }
            SSLContext ctx = defaultContext();
            if (km != null || tm != null)
            {
                ctx = SSLContext.getInstance("TLS");
                ctx.init(km, tm, null);
            }
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            ssl.setUseClientMode(client);
            if (!client)
                ssl.setNeedClientAuth(m_clientAuth);
            if (m_cipherSuites != null)
                ssl.setEnabledCipherSuites(m_cipherSuites);
            if (m_protocols != null)
                ssl.setEnabledProtocols(m_protocols);
            return ssl;
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new SSLException(e.toString());
        }
    }

    private static SSLContext defaultContext() throws SSLException
    {
        try
        {
            return SSLContext.getDefault();
        }
        catch (Exception e)
        {
            throw new SSLException(e.toString());
        }
    }
}
