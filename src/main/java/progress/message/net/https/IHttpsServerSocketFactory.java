package progress.message.net.https;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;

/**
 * Makes the server sockets of the HTTPS acceptors; ProgressHttpsSocketFactory
 * loads it by name.
 */
public interface IHttpsServerSocketFactory
{
    /**
     * A server socket listening on port, on bindAddr or every address if it
     * is null, with the acceptor's settings properties.
     */
    public ProgressServerSocket createProgressServerSocket(Principal principal, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException;
}
