package progress.message.net.http.client.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.net.https.client.tunnel.prAccessor;

/**
 * A socket whose streams ride HTTP(S) requests to the tunnel of a broker's
 * HTTP(S) acceptor (see HttpsTunnelHandlerFactory): connect opens a
 * connection of the tunnel; each flush of the output stream posts what was
 * written; the input stream asks for what the broker wrote, a request at a
 * time; close closes the connection. The subclass gives the protocol and how
 * to make and read its requests, through the callouts.
 */
public abstract class HttpClientSocket extends Socket
{
    private static final String PATH = "/SC/";

    /** The proxy the requests go through, or null. */
    protected IHttpProxyConfig m_httpProxyConfig;

    private final String m_host;
    private final int m_port;
    private final InetAddress m_address;
    private URL m_tunnelURL = null;
    private int m_connectionId = -1;
    private volatile boolean m_closed = false;
    private final TunnelInputStream m_in = new TunnelInputStream();
    private final TunnelOutputStream m_out = new TunnelOutputStream();

    /**
     * A socket to the broker's acceptor at host and port; connect opens it.
     *
     * @param props the connection's settings, or null
     * @param pConfig the proxy to go through, or null
     */
    public HttpClientSocket(String host, int port, Object props, IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException
    {
        m_host = host;
        m_port = port;
        m_address = InetAddress.getByName(host);
        m_httpProxyConfig = pConfig;
    }

    /**
     * Opens the connection: init runs, then the tunnel answers the
     * connection's id.
     */
    public synchronized void connect() throws IOException
    {
        if (m_connectionId != -1)
            throw new SocketException(prAccessor.getString("STR004"));
        init();
        m_tunnelURL = newURL(getProtocol(), m_host, m_port, PATH);
        URLConnection c = request("Open", new byte[0], requestHeader(0));
        InputStream in = c.getInputStream();
        int id = getConnectionId(c);
        finish(c, in, 0);
        if (id <= 0)
            throw new IOException(prAccessor.getString("STR001"));
        m_connectionId = id;
    }

    /**
     * Refused: the broker's host and port are given at construction.
     */
    public void connect(SocketAddress endpoint, int timeout) throws IOException
    {
        throw new SocketException(prAccessor.getString("STR002"));
    }

    public InputStream getInputStream() throws IOException
    {
        checkOpen();
        return m_in;
    }

    public OutputStream getOutputStream() throws IOException
    {
        checkOpen();
        return m_out;
    }

    public InetAddress getInetAddress()
    {
        return m_address;
    }

    public int getPort()
    {
        return m_port;
    }

    public boolean isConnected()
    {
        return m_connectionId != -1;
    }

    public boolean isClosed()
    {
        return m_closed;
    }

    /**
     * Closes the connection; a read waiting for the broker's data ends.
     */
    public void close() throws IOException
    {
        synchronized (this)
        {
            if (m_closed)
                return;
            m_closed = true;
        }
        if (m_connectionId == -1)
            return;
        URLConnection c = request("Close", new byte[0], getCloseHeader());
        finish(c, c.getInputStream(), c.getContentLength());
    }

    /**
     * Show host, port, tunnel URL and connection id.
     */
    public String toString()
    {
        return "HttpClientSocket " + m_host + ":" + m_port + " (" + m_tunnelURL + ", connection " + m_connectionId + ")";
    }

    private void checkOpen() throws SocketException
    {
        if (m_closed)
            throw new SocketException(prAccessor.getString("STR003"));
    }

    private Hashtable requestHeader(int contentLength)
    {
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/octet-stream");
        header.put("Content-Length", String.valueOf(contentLength));
        return header;
    }

    /**
     * Posts body to the tunnel's operation op for this connection.
     *
     * @exception IOException if the answer is not 200 (OK)
     */
    private URLConnection request(String op, byte[] body, Hashtable reqProps) throws IOException
    {
        URLConnection c = doHTTPConnection(newURL(m_tunnelURL, op + "?id=" + m_connectionId), reqProps);
        OutputStream out = c.getOutputStream();
        out.write(body);
        doneOutput(out);
        if (getResponseCode(c) != HttpURLConnection.HTTP_OK)
        {
            disconnect(c);
            throw new IOException(prAccessor.getString("STR001"));
        }
        return c;
    }

    /** Drops the rest of an answer and lets its connection serve the next request. */
    private void finish(URLConnection c, InputStream in, int rest) throws IOException
    {
        clearUnneededDataFromStream(in, rest);
        doneInput(in);
        markConnectionAvailable(c);
    }

    // CALLOUTS

    /**
     * Prepares the socket to connect; runs in connect, after construction.
     */
    protected abstract void init();

    /** The URL protocol of the requests. */
    protected abstract String getProtocol();

    protected abstract URL newURL(String protocol, String host, int port, String file) throws MalformedURLException;

    protected abstract URL newURL(URL url, String spec) throws MalformedURLException;

    /**
     * A POST request to url, with the request header reqProps, ready for its
     * body.
     */
    protected URLConnection doHTTPConnection(URL url, Hashtable reqProps) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setUseCaches(false);
        for (Enumeration e = reqProps.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            c.setRequestProperty(key, (String) reqProps.get(key));
        }
        return c;
    }

    /** The connection of an answer that is read may serve another request. */
    protected abstract void markConnectionAvailable(URLConnection connection);

    /** Done with the stream of an answer. */
    protected abstract void doneInput(InputStream in) throws IOException;

    /** Done with the stream of a request's body. */
    protected abstract void doneOutput(OutputStream out) throws IOException;

    /** Reads and drops the len bytes (if not -1) left of an answer. */
    protected abstract void clearUnneededDataFromStream(InputStream connIS, int len) throws IOException;

    /** The request header of the request that closes the connection. */
    protected Hashtable getCloseHeader()
    {
        Hashtable header = requestHeader(0);
        header.put("Connection", "close");
        return header;
    }

    /**
     * The length of the answer's data; for /SC/ReqData the count the answer
     * starts with.
     */
    protected abstract int getContentLength(URLConnection conn) throws IOException;

    protected abstract int getResponseCode(URLConnection conn) throws IOException;

    /** Reads the connection's id from the answer to /SC/Open. */
    protected abstract int getConnectionId(URLConnection conn) throws IOException;

    protected abstract void disconnect(URLConnection conn);

    /**
     * What the broker wrote, fetched by /SC/ReqData whenever all fetched is
     * read.
     */
    private final class TunnelInputStream extends InputStream
    {
        private byte[] m_data = new byte[0];
        private int m_pos = 0;

        public int read() throws IOException
        {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        public synchronized int read(byte[] b, int off, int len) throws IOException
        {
            while (m_pos == m_data.length)
            {
                checkOpen();
                URLConnection c = request("ReqData", new byte[0], requestHeader(0));
                InputStream in = c.getInputStream();
                byte[] data = new byte[getContentLength(c)];
                new DataInputStream(in).readFully(data);
                finish(c, in, 0);
                m_data = data;
                m_pos = 0;
            }
            int n = Math.min(len, m_data.length - m_pos);
            System.arraycopy(m_data, m_pos, b, off, n);
            m_pos += n;
            return n;
        }
    }

    /**
     * Collects what is written and posts it to /SC/Data on each flush.
     */
    private final class TunnelOutputStream extends OutputStream
    {
        private final ByteArrayOutputStream m_data = new ByteArrayOutputStream();

        public void write(int b) throws IOException
        {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException
        {
            checkOpen();
            m_data.write(b, off, len);
        }

        public synchronized void flush() throws IOException
        {
            checkOpen();
            if (m_data.size() == 0)
                return;
            byte[] data = m_data.toByteArray();
            m_data.reset();
            URLConnection c = request("Data", data, requestHeader(data.length));
            finish(c, c.getInputStream(), getContentLength(c));
        }
    }
}
