package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * Gives each request of a server to the first of its protocol factories that
 * takes it.
 */
public class HttpConnectionHandler
{
    private final Vector<HttpXProtocolHandlerFactory> m_factories = new Vector<HttpXProtocolHandlerFactory>();

    public void insertProtocolFactory(HttpXProtocolHandlerFactory factory, int index)
    {
        m_factories.insertElementAt(factory, index);
    }

    /**
     * Hands request to the first factory that takes it, and marks it handled
     * then, so that the server adds no answer of its own.
     *
     * @param socket the connection the request came on, or null
     */
    public void handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response, Socket socket)
        throws IOException
    {
        for (int i = 0; i < m_factories.size(); i++)
        {
            if (m_factories.get(i).handle(server, request, response, socket))
            {
                Request.getBaseRequest(request).setHandled(true);
                return;
            }
        }
    }
}
