package progress.message.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Connections through an HTTP proxy, by its CONNECT method.
 */
public final class TCPProxy
{
    private TCPProxy()
    {
    }

    /**
     * A connection to host at port through the proxy of pConfig if it names
     * one (a host and a port other than -1), else through proxyHost at
     * proxyPort.
     *
     * @exception IOException if the proxy refuses
     */
    public static Socket connectProxy(String host, int port, String proxyHost, int proxyPort, IHttpProxyConfig pConfig)
        throws IOException
    {
        if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0 && pConfig.getPort() != -1)
        {
            proxyHost = pConfig.getHost().trim();
            proxyPort = pConfig.getPort();
        }
        Socket s = new Socket(proxyHost, proxyPort);
        try
        {
            OutputStream out = s.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = s.getInputStream();
            String status = readLine(in);
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200"))
                throw new IOException("Proxy " + proxyHost + ":" + proxyPort + " refused: " + status);
            while (readLine(in).length() > 0)
            {
                // the proxy's headers
            }
            return s;
        }
        catch (IOException e)
        {
            s.close();
            throw e;
        }
    }

    /**
     * A line of an HTTP answer, without its line end, read byte by byte to
     * read no further.
     */
    public static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < 0)
                throw new IOException("The connection was closed");
            if (b != '\r')
                line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
