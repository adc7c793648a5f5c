package progress.message.net.https.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLSocket;
import progress.message.net.ssl.ProgressSslSocketFactory;
import progress.message.security.cert.X509Certificate;

/**
 * An HTTP/1.1 request over a TLS connection of the TLS implementation this
 * JVM uses, through the proxy of an IHttpProxyConfig (by CONNECT) if given.
 * The request's body is sent whole, with its length, when the answer is
 * first asked for. A connection whose answer was read and that the server
 * keeps open is taken back (markSSLSocketAvailable) for the next request to
 * the same host and port.
 */
public class HTTPSURLConnection extends HttpURLConnection
{
    private static final HashMap<String, LinkedList<ISSLSocket>> s_available = new HashMap<String, LinkedList<ISSLSocket>>();

    private IHttpProxyConfig m_proxyConfig = null;
    private ISSLSocket m_socket = null;
    private boolean m_reused = false;
    private final ByteArrayOutputStream m_body = new ByteArrayOutputStream();
    private final HashMap<String, String> m_responseHeader = new HashMap<String, String>();
    private AnswerStream m_answer = null;

    public HTTPSURLConnection(URL url)
    {
        super(url);
    }

    public void setProxyConfig(IHttpProxyConfig config)
    {
        m_proxyConfig = config;
    }

    private String key()
    {
        return url.getHost() + ":" + (url.getPort() == -1 ? 443 : url.getPort());
    }

    /**
     * Takes a connection to the URL's host that is kept open, or opens one.
     */
    public void connect() throws IOException
    {
        if (m_socket != null)
            return;
        synchronized (s_available)
        {
            LinkedList<ISSLSocket> available = s_available.get(key());
            if (available != null && !available.isEmpty())
            {
                m_socket = available.removeFirst();
                m_reused = true;
            }
        }
        if (m_socket == null)
        {
            ISSLImpl impl = ProgressSslSocketFactory.getSSLImpl();
            m_socket = impl.createSSLSocket(url.getHost(), url.getPort() == -1 ? 443 : url.getPort(),
                                            impl.createSSLClientControl(), null, -1, null, m_proxyConfig);
            m_reused = false;
        }
    }

    public OutputStream getOutputStream()
    {
        return m_body;
    }

    public synchronized InputStream getInputStream() throws IOException
    {
        if (m_answer == null)
        {
            connect();
            try
            {
                exchange();
            }
            catch (IOException e)
            {
                // a connection kept open may have been closed by the server since
                if (!m_reused)
                    throw e;
                disconnect();
                connect();
                exchange();
            }
        }
        return m_answer;
    }

    /** The status code of the answer. */
    public int getHTTPResponseCode() throws IOException
    {
        getInputStream();
        return responseCode;
    }

    public int getResponseCode() throws IOException
    {
        return getHTTPResponseCode();
    }

    public String getHeaderField(String name)
    {
        return m_responseHeader.get(name.toLowerCase());
    }

    public int getContentLength()
    {
        try
        {
            getInputStream();
            return m_answer.m_length;
        }
        catch (IOException e)
        {
            return -1;
        }
    }

    private void exchange() throws IOException
    {
        StringBuilder head = new StringBuilder(method + " " + url.getFile() + " HTTP/1.1\r\nHost: " + key() + "\r\n");
        for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
        {
            if (!e.getKey().equalsIgnoreCase("Content-Length"))
                head.append(e.getKey()).append(": ").append(e.getValue().get(0)).append("\r\n");
        }
        head.append("Content-Length: ").append(m_body.size()).append("\r\n\r\n");
        OutputStream out = m_socket.getImpl().getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        m_body.writeTo(out);
        out.flush();
        InputStream in = new BufferedInputStream(m_socket.getImpl().getInputStream());
        String status = TCPProxy.readLine(in);
        String[] parts = status.split(" ", 3);
        try
        {
            responseCode = Integer.parseInt(parts[1]);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Not an HTTP answer: " + status);
        }
        responseMessage = parts.length > 2 ? parts[2] : "";
        m_responseHeader.clear();
        String line;
        while ((line = TCPProxy.readLine(in)).length() > 0)
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                m_responseHeader.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String length = m_responseHeader.get("content-length");
        m_answer = new AnswerStream(in, length == null ? -1 : Integer.parseInt(length));
    }

    /**
     * Takes the connection back for the next request if its answer is read
     * and the server keeps it open; else closes it.
     */
    public void markSSLSocketAvailable()
    {
        if (m_socket == null)
            return;
        if (m_answer == null || m_answer.m_left != 0 || "close".equalsIgnoreCase(getHeaderField("Connection")))
        {
            disconnect();
            return;
        }
        synchronized (s_available)
        {
            LinkedList<ISSLSocket> available = s_available.get(key());
            if (available == null)
                s_available.put(key(), available = new LinkedList<ISSLSocket>());
            available.addLast(m_socket);
        }
        m_socket = null;
    }

    /** Closes the connection. */
    public void disconnect()
    {
        if (m_socket == null)
            return;
        try
        {
            m_socket.getImpl().close();
        }
        catch (IOException e)
        {
            // closed anyway
        }
        m_socket = null;
    }

    public boolean usingProxy()
    {
        return m_proxyConfig != null;
    }

    /** The server's certificate, or null if none is known. */
    public X509Certificate getPeerCertificate()
    {
        return m_socket == null ? null : m_socket.getPeerCertificate();
    }

    public X509Certificate[] getPeerCertificateChain()
    {
        return m_socket == null ? null : m_socket.getPeerCertificateChain();
    }

    /**
     * The answer's body: its length bytes, or all to the end if it is -1.
     */
    private static final class AnswerStream extends InputStream
    {
        private final InputStream m_in;
        final int m_length;
        int m_left;

        AnswerStream(InputStream in, int length)
        {
            m_in = in;
            m_length = length;
            m_left = length;
        }

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            if (m_left == 0)
                return -1;
            int n = m_in.read(b, off, m_left < 0 ? len : Math.min(len, m_left));
            if (n > 0 && m_left > 0)
                m_left -= n;
            return n;
        }

        public int available() throws IOException
        {
            return m_left < 0 ? m_in.available() : Math.min(m_left, m_in.available());
        }
    }
}
