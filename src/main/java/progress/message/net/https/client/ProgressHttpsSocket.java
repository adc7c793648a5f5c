package progress.message.net.https.client;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;

import progress.message.net.ProgressSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.client.tunnel.HttpsClientSocket;

/**
 * A connection between a client and the broker tunneled over HTTPS.
 */
public class ProgressHttpsSocket extends ProgressSocket
{
    /**
     * The broker's end, as the HTTPS server accepted it.
     */
    public ProgressHttpsSocket(Socket socket)
    {
        super(socket);
    }

    /**
     * The client's end: opens a connection to the broker's HTTPS acceptor at
     * host and port.
     *
     * @param connCfg the connection's settings, or null
     * @param pConfig the proxy to go through, or null
     */
    public ProgressHttpsSocket(Principal principal, String host, int port, Object connCfg, IHttpProxyConfig pConfig)
        throws IOException
    {
        super(new HttpsClientSocket(host, port, connCfg, pConfig));
        ((HttpsClientSocket) m_socket).connect();
    }
}
