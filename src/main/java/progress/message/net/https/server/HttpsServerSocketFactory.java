/*
 * Factory that builds HTTPS server sockets. Each create call constructs a
 * ProgressHttpsServerSocket, whose constructor also starts its server, so the caller gets either
 * an already started socket or an IOException.
 */
package progress.message.net.https.server;

import com.bradetec.util.debug.Debug;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.https.IHttpsServerSocketFactory;

public final class HttpsServerSocketFactory implements IHttpsServerSocketFactory {

    //lifecycle

    public final ProgressServerSocket createProgressServerSocket (Principal principal, int port, int backlog, ProgressInetAddress bindAddr) throws IOException {
        return new ProgressHttpsServerSocket (principal, port, backlog, bindAddr);
    }

    /**
     * Same as the overload above, but hands the Properties on to the server it creates.
     */
    public final ProgressServerSocket createProgressServerSocket (Principal principal, int port, int backlog, ProgressInetAddress bindAddr, Properties properties) throws IOException
    {
        return new ProgressHttpsServerSocket (principal, port, backlog, bindAddr, properties);
    }
    
    /**
     * Writes one trace line for each argument: principal, port, backlog and bind address, in that
     * order.
     */
    private static void traceCreateProgressHttpServerSocket (int backlog, ProgressInetAddress bindAddr, int port, Principal principal) {
	Debug.trace("creating ProgressHttpsServerSocket");
	Debug.trace("principal: " + principal);
	Debug.trace("port: " + port);
	Debug.trace("backlog: " + backlog);
	Debug.trace("bindAddr: " + bindAddr);
    }
}
