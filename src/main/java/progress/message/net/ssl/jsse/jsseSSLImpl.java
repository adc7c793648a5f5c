/*
 * Provides TLS over the JDK's TLS. A client connects a plain socket, either directly or through a
 * proxy, and layers TLS on it. The TLS uses a context from its jsseSSLControl and a
 * JSSEConfigManager, and the handshake runs at once. A server socket takes its context and suites
 * from the control, and its client authentication and protocols from the properties. Both socket
 * kinds are wrapped in adapters that expose the JSSE socket. These adapters convert the peer chain
 * into the product's X509Certificate.
 */
package progress.message.net.ssl.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.SSLUtil;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * TLS over the JDK's TLS (JSSE), the implementation this JVM uses unless a
 * setting names another. A client checks that the server's certificate is
 * issued to the host it connects to. A server takes from its settings:
 * SSL_CLIENT_AUTHENTICATION ("true" to require a client certificate) and
 * SSL_TLS_PREFERRED_PROTOCOLS (a comma separated list), beside those of
 * JSSEConfigManager.
 */
public class jsseSSLImpl implements ISSLImpl
{
    public ISSLControl createSSLClientControl()
    {
        return new jsseSSLControl(false);
    }

    public ISSLControl createSSLServerControl()
    {
        return new jsseSSLControl(true);
    }

    public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, String proxyHost, int proxyPort,
                                      Object properties, IHttpProxyConfig pConfig)
        throws IOException
    {
        // The control must come from createSSLClientControl, or this cast throws
        // ClassCastException.
        jsseSSLControl c = (jsseSSLControl) control;
        Socket plain;
        // A proxy is used when pConfig names a non-blank host with a port other than -1, or when
        // proxyHost is set with a port other than -1. For example, proxyHost "gw" with port -1 and
        // a null pConfig connects directly.
        if ((pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0 && pConfig.getPort() != -1)
            || (proxyHost != null && proxyPort != -1))
            plain = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, pConfig);
        else
            plain = new Socket(host, port);
        try
        {
            SSLContext ctx = c.getSSLContext(new JSSEConfigManager((Properties) properties, false, false, c));
            // The TLS socket is layered over the connected socket; autoClose true makes closing it
            // also close the plain socket, and host is used for the server name.
            SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(plain, host, port, true);
            SSLParameters params = s.getSSLParameters();
            // With "HTTPS" identification, the handshake fails unless the server's certificate
            // names host.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            if (c.getEnabledCipherSuites() != null)
                params.setCipherSuites(c.getEnabledCipherSuites());
            s.setSSLParameters(params);
            // Handshaking here surfaces certificate, revocation and name failures now, while the
            // catches below can still close the plain socket.
            s.startHandshake();
            return new jsseSSLSocket(s);
        }
        catch (GeneralSecurityException e)
        {
            plain.close();
            throw new ESocketConfigException(e.toString());
        }
        catch (IOException e)
        {
            plain.close();
            throw e;
        }
    }

    public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog,
                                                  ISSLControl control, Object properties)
        throws IOException
    {
        jsseSSLControl c = (jsseSSLControl) control;
        Properties props = (Properties) properties;
        final SSLServerSocket ss;
        try
        {
            // A null bindAddr binds to all local addresses.
            ss = (SSLServerSocket) c.getSSLContext(new JSSEConfigManager(props, true, false, c)).getServerSocketFactory()
                .createServerSocket(port, backlog, bindAddr == null ? null : bindAddr.getDelegateInetAddress());
        }
        catch (GeneralSecurityException e)
        {
            throw new ESocketConfigException(e.toString());
        }
        // Client certificates are required only when the property is "true"; otherwise it defaults
        // to false.
        ss.setNeedClientAuth(SSLUtil.getBooleanProperty(props, "SSL_CLIENT_AUTHENTICATION", false));
        if (c.getEnabledCipherSuites() != null)
            ss.setEnabledCipherSuites(c.getEnabledCipherSuites());
        String protocols = SSLUtil.getProperty(props, "SSL_TLS_PREFERRED_PROTOCOLS", null);
        if (protocols != null)
            ss.setEnabledProtocols(protocols.split("\\s*,\\s*"));
        return new ISSLServerSocket()
        {
            public ServerSocket getImpl()
            {
                return ss;
            }

            public ISSLSocket accept() throws IOException
            {
                // The accepted socket has not handshaken yet; that happens on first I/O or on
                // startHandshake.
                return new jsseSSLSocket((SSLSocket) ss.accept());
            }

            public void setSoTimeout(int timeout) throws IOException
            {
                ss.setSoTimeout(timeout);
            }
        };
    }

    /**
     * A connection over the JDK's TLS.
     */
    static final class jsseSSLSocket implements ISSLSocket
    {
        private final SSLSocket m_impl;

        jsseSSLSocket(SSLSocket s)
        {
            m_impl = s;
        }

        public Socket getImpl()
        {
            return m_impl;
        }

        public X509Certificate getPeerCertificate()
        {
            X509Certificate[] chain = getPeerCertificateChain();
            // Element 0 is the peer's own certificate; null means the peer presented no verified
            // chain.
            return chain == null ? null : chain[0];
        }

        public X509Certificate[] getPeerCertificateChain()
        {
            try
            {
                // This throws SSLPeerUnverifiedException when the peer sent no certificate, which
                // happens for example when client authentication is off, and then the method
                // returns null. Each certificate is rebuilt from its DER encoding.
                Certificate[] certs = m_impl.getSession().getPeerCertificates();
                X509Certificate[] chain = new X509Certificate[certs.length];
                for (int i = 0; i < certs.length; i++)
                    chain[i] = new X509Certificate(certs[i].getEncoded());
                return chain;
            }
            catch (SSLPeerUnverifiedException | java.security.cert.CertificateEncodingException e)
            {
                return null;
            }
        }

        public InetAddress getInetAddress()
        {
            return m_impl.getInetAddress();
        }

        public String getCipherSuite()
        {
            // getSession starts a handshake if none has run yet.
            return m_impl.getSession().getCipherSuite();
        }

        public void startHandshake() throws IOException
        {
            m_impl.startHandshake();
        }

        public void setSoTimeout(int timeout) throws IOException
        {
            m_impl.setSoTimeout(timeout);
        }
    }
}
