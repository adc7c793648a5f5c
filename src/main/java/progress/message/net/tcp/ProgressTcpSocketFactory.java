/*
 * Creates plain TCP sockets, wrapped in the Progress socket types, with no TLS and no proxy. The
 * requestor, properties, end point and proxy settings are accepted and ignored.
 */
package progress.message.net.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * Plain TCP sockets.
 */
public final class ProgressTcpSocketFactory extends ProgressSocketFactory
{
    public ProgressServerSocket createProgressServerSocket(Principal requestor, int port, int backlog,
                                                           ProgressInetAddress bindAddr, Properties properties)
        throws IOException
    {
        // A null bindAddr listens on all local addresses, and a backlog of zero or less takes the
        // JDK's default.
        return new ProgressServerSocket(new ServerSocket(port, backlog, bindAddr == null ? null : bindAddr.getDelegateInetAddress()));
    }

    public ProgressSocket createProgressSocket(Principal requestor, String hostAddress, int port,
                                               Object targetEndPointID, IHttpProxyConfig pConfig)
        throws IOException
    {
        // The socket connects at once and directly, even when pConfig names a proxy.
        return new ProgressSocket(new Socket(hostAddress, port));
    }
}
