package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the requests of one protocol carried over HTTP, for the
 * HttpConnectionHandler of a server.
 */
public abstract class HttpXProtocolHandlerFactory
{
    /**
     * Handles request if it is of this protocol.
     *
     * @param socket the connection the request came on, or null if the
     *        protocol is to use the request's and the response's streams
     * @return whether it was
     */
    public abstract boolean handle(SonicHttpServer server, HttpServletRequest request, HttpServletResponse response,
                                   Socket socket)
        throws IOException;
}
