/*
 * Jetty server connector for the HTTPS tunnel: it accepts TCP connections, sends each first
 * through the SSL connection factory and then through the Sonic HTTPS connection factory, and
 * applies one fixed TCP_NODELAY setting to every accepted socket. The accept, open and
 * addConnectionFactory overrides only pass through to ServerConnector.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;

public class SonicHttpsServerConnector extends ServerConnector
{
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jetty.server.ServerConnector#accept(int)
	 */
	@Override
	public void accept(int acceptorID) throws IOException {
		super.accept(acceptorID);
	}


	private final boolean tcpNoDelay;

	public SonicHttpsServerConnector(
			Server server,
			SonicJettyHttpsConnectionFactory httpsConnectionFactory,
			SslConnectionFactory tls,
			boolean tcpNoDelay)
	{
        // Factory order matters here: ServerConnector starts each connection with its first
        // factory, so TLS is unwrapped before the decrypted bytes reach the HTTPS connection
        // factory named as the SSL factory's next protocol.
        super(server, tls, httpsConnectionFactory);
		this.tcpNoDelay = tcpNoDelay;        
	}
	
    @Override
    protected void configure(Socket socket)
    {
        try
        {
            socket.setTcpNoDelay(tcpNoDelay);
        }
        catch (SocketException e)
        {
            // If TCP_NODELAY cannot be set, the exception is logged as ignored and the connection
            // goes on with the socket's default setting.
            LOG.ignore(e);
        }
    }
     
    /*
     * (non-Javadoc)
     * @see org.eclipse.jetty.server.ServerConnector#open()
     */
	@Override
    public void open() throws IOException
    {
    	super.open();
    }
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jetty.server.ServerConnector#open(java.nio.channels.ServerSocketChannel)
	 */
	@Override
	public void open(ServerSocketChannel acceptChannel) throws IOException
    {
		super.open(acceptChannel);
    }

	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jetty.server.ServerConnector#addConnectionFactory(org.eclipse.jetty.server.ConnectionFactory)
	 */
	@Override
	public void addConnectionFactory(ConnectionFactory factory)
    {
		super.addConnectionFactory(factory);
    }
}
