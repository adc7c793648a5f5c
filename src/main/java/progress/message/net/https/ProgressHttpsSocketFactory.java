/*
 * Builds HTTPS client and server sockets. Server sockets come from a server-side factory that is
 * looked up by class name and created anew on each request, and the call is then passed to it.
 * Client sockets are built directly, with the tunnel proxy settings. The SSL implementation is
 * taken from the SSL socket factory.
 */
package progress.message.net.https;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ProgressSslSocketFactory;

public final class ProgressHttpsSocketFactory extends ProgressSocketFactory {

    private static final String SERVER_SOCKET_FACTORY_CLASS = "progress.message.net.https.server.HttpsServerSocketFactory";

    /**
     * Hands off to ProgressSslSocketFactory, so any configuration error reaches the caller as
     * ESocketConfigException.
     */
    public static ISSLImpl getSSLFactory() throws ESocketConfigException
    {
       return ProgressSslSocketFactory.getSSLImpl();
    }

    public final ProgressServerSocket createProgressServerSocket(Principal principal, 
                                                                 int port,
                                                                 int cQueueSize,
                                                                 ProgressInetAddress bindto,
                                                                 Properties connCfg)
        throws IOException
    {
        IHttpsServerSocketFactory f = null;
        try
        {
            // The class is resolved by name at run time, so a missing server factory shows up only
            // when a server socket is requested.
            Class factoryClass = Class.forName(SERVER_SOCKET_FACTORY_CLASS);
            // Any failure here, including a class that does not implement
            // IHttpsServerSocketFactory, is reported as a plain IOException.
            f = (IHttpsServerSocketFactory)factoryClass.newInstance();
        }
        catch (Exception e)
        {
            // If we didn't find it we'll throw an exception.
            throw new IOException();
        }

        // Get the server socket !
        if (null != f) {
            // All arguments are passed to the loaded factory unchanged.
            return f.createProgressServerSocket(principal, port, cQueueSize, bindto, connCfg);
        }
        else {
            return null;
        }
    }


    /**
     * Create an HTTP(S) socket connection through the HTTP(S) tunnel proxy
     */

    public final ProgressSocket createProgressSocket(Principal principal, 
                                                     String host,
                                                     int port, 
							 Object connCfg,
							 IHttpProxyConfig pConfig)
	throws IOException
    {
	// Each call creates a new socket, passing connCfg and pConfig straight through.
	return new ProgressHttpsSocket(principal, host, port, connCfg, pConfig);
    }
}
