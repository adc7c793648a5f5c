package progress.message.net.https.server.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;
import java.util.LinkedList;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import progress.message.security.cert.X509Certificate;

/**
 * The broker's end of a connection tunneled over HTTPS requests: what the
 * client sends arrives on its input stream, what the broker writes to its
 * output stream waits for the client to fetch it. The TLS session of the
 * request that opened it gives its cipher suite and the client's
 * certificates.
 */
public class HttpsConnectionSocket extends Socket
{
    private final int m_connectionId;
    private InetAddress m_address = null;
    private int m_port = -1;
    private String m_cipherSuite = null;
    private X509Certificate[] m_peerCertificates = null;

    private final LinkedList<byte[]> m_received = new LinkedList<byte[]>();
    private int m_receivedOffset = 0;
    private final ByteArrayOutputStream m_toSend = new ByteArrayOutputStream();
    private boolean m_clientClosed = false;
    private boolean m_closed = false;
    private int m_timeout = 0;

    /**
     * @param client the client's address, or null
     * @param connectionId its id in the tunnel
     * @param session the TLS session of the request that opened it, or null
     */
    public HttpsConnectionSocket(InetSocketAddress client, int connectionId, SSLSession session)
    {
        m_connectionId = connectionId;
        if (client != null)
        {
            m_address = client.getAddress();
            m_port = client.getPort();
        }
        if (session == null)
            return;
        m_cipherSuite = session.getCipherSuite();
        try
        {
            Certificate[] certs = session.getPeerCertificates();
            m_peerCertificates = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
                m_peerCertificates[i] = new X509Certificate(certs[i].getEncoded());
        }
        catch (SSLPeerUnverifiedException | java.security.cert.CertificateEncodingException e)
        {
            // the client showed no certificate
        }
    }

    public int getConnectionId()
    {
        return m_connectionId;
    }

    public String getCipherSuite()
    {
        return m_cipherSuite;
    }

    /** The client's certificate chain, its own first, or null if it showed none. */
    public X509Certificate[] getPeerCertificateChain()
    {
        return m_peerCertificates;
    }

    public InetAddress getInetAddress()
    {
        return m_address;
    }

    public int getPort()
    {
        return m_port;
    }

    /** Takes data the client sent. */
    synchronized void received(byte[] data)
    {
        if (data.length > 0)
            m_received.addLast(data);
        notifyAll();
    }

    /** The client closed its end: the broker reads to the end of the stream. */
    synchronized void clientClosed()
    {
        m_clientClosed = true;
        notifyAll();
    }

    /**
     * What the broker wrote and the client has not fetched, waiting up to
     * timeout milliseconds for some.
     *
     * @return null once the broker closed the connection and all is fetched
     */
    synchronized byte[] takeOutput(long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (m_toSend.size() == 0 && !m_closed && left > 0)
        {
            wait(left);
            left = end - System.currentTimeMillis();
        }
        if (m_toSend.size() == 0 && m_closed)
            return null;
        byte[] data = m_toSend.toByteArray();
        m_toSend.reset();
        return data;
    }

    public synchronized void setSoTimeout(int timeout)
    {
        m_timeout = timeout;
    }

    public synchronized int getSoTimeout()
    {
        return m_timeout;
    }

    public InputStream getInputStream()
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                synchronized (HttpsConnectionSocket.this)
                {
                    long end = System.currentTimeMillis() + m_timeout;
                    while (m_received.isEmpty() && !m_clientClosed && !m_closed)
                    {
                        long left = end - System.currentTimeMillis();
                        if (m_timeout > 0 && left <= 0)
                            throw new SocketTimeoutException();
                        try
                        {
                            HttpsConnectionSocket.this.wait(m_timeout > 0 ? left : 0);
                        }
                        catch (InterruptedException e)
                        {
                            throw new SocketException(e.toString());
                        }
                    }
                    if (m_received.isEmpty())
                        return -1;
                    byte[] chunk = m_received.getFirst();
                    int n = Math.min(len, chunk.length - m_receivedOffset);
                    System.arraycopy(chunk, m_receivedOffset, b, off, n);
                    m_receivedOffset += n;
                    if (m_receivedOffset == chunk.length)
                    {
                        m_received.removeFirst();
                        m_receivedOffset = 0;
                    }
                    return n;
                }
            }
        };
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                synchronized (HttpsConnectionSocket.this)
                {
                    if (m_closed || m_clientClosed)
                        throw new SocketException("Socket is closed");
                    m_toSend.write(b, off, len);
                    HttpsConnectionSocket.this.notifyAll();
                }
            }
        };
    }

    public synchronized boolean isClosed()
    {
        return m_closed;
    }

    /**
     * Ends the connection: the client fetches what is left, then hears of
     * the end.
     */
    public synchronized void close()
    {
        m_closed = true;
        notifyAll();
    }

    public String toString()
    {
        return "HttpsConnectionSocket " + m_connectionId + " (" + m_address + ":" + m_port + ")";
    }
}
