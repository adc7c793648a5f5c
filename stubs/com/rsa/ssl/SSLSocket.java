/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): a TLS socket
 * over a plain one, its parentSocket, carried out by the JDK's TLS (JSSE).
 * Getting its streams runs the handshake.
 */
package com.rsa.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.rsa.certj.cert.X509Certificate;

public class SSLSocket extends Socket
{
    /** The plain socket under the TLS. */
    public Socket parentSocket;

    private final javax.net.ssl.SSLSocket m_ssl;
    private boolean m_handshakeDone = false;

    /** The client end of TLS over parent. */
    public SSLSocket(Socket parent, SSLParams params) throws IOException
    {
        this(parent, params, true);
    }

    /** The client end of TLS to host at port. */
    public SSLSocket(String host, int port, SSLParams params) throws IOException
    {
        this(new Socket(host, port), params, true);
    }

    SSLSocket(Socket parent, SSLParams params, boolean client) throws IOException
    {
        parentSocket = parent;
        try
        {
            m_ssl = params.layer(parent, parent.getInetAddress().getHostAddress(), client);
        }
        catch (IOException e)
        {
            parent.close();
            throw e;
        }
    }

    private synchronized void handshake() throws IOException
    {
        if (!m_handshakeDone)
        {
            m_ssl.startHandshake();
            m_handshakeDone = true;
        }
    }

    public InputStream getInputStream() throws IOException
    {
        handshake();
        return m_ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        handshake();
        return m_ssl.getOutputStream();
    }

    /** The peer's certificate chain, its own first, or null if it showed none. */
    public X509Certificate[] getPeerCertificateChain()
    {
        try
        {
            Certificate[] certs = m_ssl.getSession().getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                chain[i] = new X509Certificate((java.security.cert.X509Certificate) certs[i]);
            return chain;
        }
        catch (SSLPeerUnverifiedException e)
        {
            return null;
        }
    }

    public CipherSuite getCipherSuite()
    {
        return new CipherSuite(m_ssl.getSession().getCipherSuite());
    }

    /** None: the JDK's TLS does not compress. */
    public CompressionMethod getCompression()
    {
        return null;
    }

    public InetAddress getInetAddress()
    {
        return parentSocket.getInetAddress();
    }

    public int getPort()
    {
        return parentSocket.getPort();
    }

    public void setSoTimeout(int timeout) throws SocketException
    {
        m_ssl.setSoTimeout(timeout);
    }

    public boolean isClosed()
    {
        return m_ssl.isClosed();
    }

    public void close() throws IOException
    {
        m_ssl.close();
    }

    public String toString()
    {
        return m_ssl.toString();
    }
}
