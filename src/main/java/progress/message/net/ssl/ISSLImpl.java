package progress.message.net.ssl;

import java.io.IOException;
import java.net.UnknownHostException;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;

/**
 * An implementation of TLS: it makes the controls that hold the TLS settings
 * of a client or a server, and the sockets that follow them.
 * ProgressSslSocketFactory.getSSLImpl gives the one this JVM uses.
 */
public interface ISSLImpl
{
    public ISSLControl createSSLClientControl() throws ESocketConfigException;

    public ISSLControl createSSLServerControl() throws ESocketConfigException;

    /**
     * A TLS connection to host at port, through the proxy of pConfig if it
     * names one, else through proxyHost at proxyPort if given (not null,
     * not -1), else direct; its handshake has run.
     *
     * @param control a client control of this implementation
     * @param properties the connection's settings, or null
     */
    public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, String proxyHost, int proxyPort,
                                      Object properties, IHttpProxyConfig pConfig)
        throws UnknownHostException, IOException;

    /**
     * A TLS server socket on port, on bindAddr or every address if it is
     * null, whose connections run their handshake when first used.
     *
     * @param control a server control of this implementation
     * @param properties the acceptor's settings
     */
    public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr, int port, int backlog,
                                                  ISSLControl control, Object properties)
        throws IOException;
}
