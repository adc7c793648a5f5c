/*
 * Gives MQTT listeners plain TCP server sockets by handing each inbound request to a new
 * ProgressTcpSocketFactory, and refuses to build outbound sockets. The two methods share no state
 * and need no call order.
 */
package progress.message.net.mqtt;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.tcp.ProgressTcpSocketFactory;

/**
 * Has no fields, so what each call returns depends only on its arguments and the TCP delegate.
 */
public final class ProgressMqttSocketFactory extends ProgressSocketFactory {

    /*******************************************************************************
     * Create a server socket with properties.(MQTT inbound connection construction)
     *******************************************************************************/
    public ProgressServerSocket createProgressServerSocket(Principal requestor,
                                                           int port,
                                                           int backlog,
                                                           ProgressInetAddress bindAddr,
                                                           Properties properties) throws IOException {
        // All five arguments pass through unchanged, so port, backlog, bind address and properties
        // mean whatever the TCP factory makes of them.
        return new ProgressTcpSocketFactory().createProgressServerSocket(requestor, port, backlog, bindAddr, properties);
    }

    /***************************************************************************
     * Create a socket (MQTT outbound connection construction)
     ***************************************************************************/
    public ProgressSocket createProgressSocket(Principal requestor,
                                               String hostAddress,
                                               int port,
                                               Object targetEndPointID,
                                               IHttpProxyConfig pConfig) throws IOException {
        // Every outbound request throws the unchecked UnsupportedOperationException rather than
        // the declared IOException, so a caller that catches only IOException will not catch it.
        throw new UnsupportedOperationException("MQTT socket is not supported");
    }
}
