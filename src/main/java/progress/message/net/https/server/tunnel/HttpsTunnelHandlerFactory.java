package progress.message.net.https.server.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Properties;

import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Request;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsServer;

/**
 * The server end of the HTTPS tunnel, whose client end is
 * HttpClientSocket. Each connection is opened, fed, read and closed by POST
 * requests under /SC/; all but the first name it by its id (?id=):
 * <ul>
 * <li>/SC/Open opens one and answers its id, 4 bytes big-endian; the server
 * hands it to the broker as an HttpsConnectionSocket;</li>
 * <li>/SC/Data carries what the client sends;</li>
 * <li>/SC/ReqData answers what the broker wrote, waiting a while for some: 4
 * bytes of its length, big-endian, and the bytes; -1 once the broker closed
 * the connection;</li>
 * <li>/SC/Close closes it.</li>
 * </ul>
 * The request's own streams carry the data, and its TLS session tells the
 * connection its cipher suite and the client's certificates.
 */
public class HttpsTunnelHandlerFactory extends HttpXProtocolHandlerFactory
{
    private static final String PATH = "/SC/";

    /** How long a /SC/ReqData waits for what the broker writes, in milliseconds. */
    private static final long POLL_TIME = 10000;

    private final HashMap<Integer, HttpsConnectionSocket> m_connections = new HashMap<Integer, HttpsConnectionSocket>();
    private final SecureRandom m_random = new SecureRandom();

    /**
     * @param props the tunnel's settings; none is read here
     * @param principal the principal of the connections; none here
     */
    public HttpsTunnelHandlerFactory(Properties props, Principal principal)
    {
    }

    public boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket)
        throws IOException
    {
        String path = request.getRequestURI();
        if (path == null || !path.startsWith(PATH))
            return false;
        String op = path.substring(PATH.length());
        if (op.equals("Open"))
        {
            HttpsConnectionSocket s = open(request);
            ((SonicHttpsServer) server).addHttpsConnection(s);
            answer(response, counted(s.getConnectionId(), new byte[0]));
            return true;
        }
        HttpsConnectionSocket s;
        synchronized (m_connections)
        {
            try
            {
                s = m_connections.get(Integer.valueOf(request.getParameter("id")));
            }
            catch (NumberFormatException e)
            {
                s = null;
            }
        }
        if (s == null)
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        else if (op.equals("Data"))
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            request.getInputStream().transferTo(data);
            s.received(data.toByteArray());
            answer(response, new byte[0]);
        }
        else if (op.equals("ReqData"))
        {
            byte[] data;
            try
            {
                data = s.takeOutput(POLL_TIME);
            }
            catch (InterruptedException e)
            {
                data = null;
            }
            if (data == null)
                close(s);
            answer(response, data == null ? counted(-1, new byte[0]) : counted(data.length, data));
        }
        else if (op.equals("Close"))
        {
            s.clientClosed();
            close(s);
            answer(response, new byte[0]);
        }
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return true;
    }

    private HttpsConnectionSocket open(HttpServletRequest request)
    {
        SSLSession session = null;
        EndPoint endPoint = Request.getBaseRequest(request).getHttpChannel().getEndPoint();
        if (endPoint instanceof SslConnection.DecryptedEndPoint)
            session = ((SslConnection.DecryptedEndPoint) endPoint).getSslConnection().getSSLEngine().getSession();
        InetSocketAddress client = new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort());
        synchronized (m_connections)
        {
            int id;
            do
                id = m_random.nextInt() & 0x7fffffff;
            while (id == 0 || m_connections.containsKey(id));
            HttpsConnectionSocket s = new HttpsConnectionSocket(client, id, session);
            m_connections.put(id, s);
            return s;
        }
    }

    private void close(HttpsConnectionSocket s)
    {
        synchronized (m_connections)
        {
            m_connections.remove(s.getConnectionId());
        }
    }

    /** The number n, 4 bytes big-endian, followed by data. */
    private static byte[] counted(int n, byte[] data) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream(4 + data.length);
        new DataOutputStream(body).writeInt(n);
        body.write(data);
        return body.toByteArray();
    }

    private static void answer(HttpServletResponse response, byte[] body) throws IOException
    {
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/octet-stream");
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
