/*
 * Gives MQTTS listeners TLS server sockets by handing each inbound request to a new
 * ProgressSslSocketFactory, and refuses to build outbound sockets. The two methods share no state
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
import progress.message.net.ssl.ProgressSslSocketFactory;

/**
 * Has no fields; it differs from the plain MQTT factory only in which delegate builds the listener
 * and in the text of the refusal.
 */
public final class ProgressMqttsSocketFactory extends ProgressSocketFactory {

    /*******************************************************************************
     * Create a server socket with properties.(MQTTS inbound connection construction)
     *******************************************************************************/
    public ProgressServerSocket createProgressServerSocket(Principal requestor,
                                                           int port,
                                                           int backlog,
                                                           ProgressInetAddress bindAddr,
                                                           Properties properties) throws IOException {
        // All arguments pass through unchanged, so any SSL settings must already be in properties
        // when this is called.
        return new ProgressSslSocketFactory().createProgressServerSocket(requestor, port, backlog, bindAddr, properties);
    }

    /***************************************************************************
     * Create a socket (MQTTS outbound connection construction)
     ***************************************************************************/
    public ProgressSocket createProgressSocket(Principal requestor,
                                               String hostAddress,
                                               int port,
                                               Object targetEndPointID,
                                               IHttpProxyConfig pConfig) throws IOException {
        // Every outbound request throws the unchecked UnsupportedOperationException rather than
        // the declared IOException, so a caller that catches only IOException will not catch it.
        throw new UnsupportedOperationException("MQTTS socket is not supported");
    }
}
