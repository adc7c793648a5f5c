/*
 * Jetty request handler that finds the raw TCP socket under the current HTTPS request and passes
 * it, together with the request and response, to the SonicHttpsServer's HTTP connection handler,
 * which runs the tunneling protocol factories.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SocketChannelEndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SonicJettyHttpsConnectionHandler extends AbstractHandler
{
    private final SonicHttpsServer sonicHttpsServer;
    private final boolean tcpNoDelay;

    SonicJettyHttpsConnectionHandler(
    		SonicHttpsServer sonicHttpsServer,
    		boolean tcpNoDelay)
    {
        this.sonicHttpsServer = sonicHttpsServer;
        this.tcpNoDelay = tcpNoDelay;
    }

    @Override
    public void handle(
    		String target,
    		Request baseRequest,
    		HttpServletRequest request,
    		HttpServletResponse response)
    		throws IOException, ServletException
    {
        EndPoint endPoint = HttpConnection.getCurrentConnection().getEndPoint();
        // Under TLS the current endpoint is the decrypted view, so unwrapping it to the
        // SslConnection's own endpoint gives the network endpoint that owns the socket.
        if (endPoint instanceof SslConnection.DecryptedEndPoint)
            endPoint = ((SslConnection.DecryptedEndPoint)endPoint).getSslConnection().getEndPoint();

        // TODO: handle if needed for other channel types
        if (endPoint instanceof SocketChannelEndPoint)
        {
            // Requests on any other endpoint type are not handed on. The read timeout reuses the
            // worker pool's idle timeout in milliseconds; for example, a 60000 ms idle timeout
            // makes a blocked read fail after 60 seconds.
            Socket socket = ((SocketChannelEndPoint)endPoint).getSocket();
            socket.setTcpNoDelay(tcpNoDelay);
            
            //set the Idle timeout for the socket
            socket.setSoTimeout(sonicHttpsServer.getThreadPool().getIdleTimeout());
            sonicHttpsServer.getHandler().handle(sonicHttpsServer, request, response, socket);
        }
    }
}
