/*
 * Jetty Server subclass that runs on the SonicHttpsServer's worker pool and, for channels arriving
 * over TLS, gives the request to the Sonic HTTP connection handler before normal Jetty handling.
 */
package progress.message.net.https.server;

import java.io.IOException;

import javax.servlet.ServletException;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ThreadPool;

public class SonicJettyHttpsServer extends Server 
{
    private final SonicHttpsServer sonicHttpsServer; 
	
	public SonicJettyHttpsServer(SonicHttpsServer sonicHttpsServer, 
			ThreadPool pool)
	{
		super(pool);
		this.sonicHttpsServer = sonicHttpsServer;
	}

	@Override
	 public void handle(HttpChannel channel) throws IOException, ServletException 
	{
		EndPoint endPoint = channel.getEndPoint();

		if (endPoint instanceof SslConnection.DecryptedEndPoint) {
			// No socket is passed on this path; super.handle still runs afterwards, so the
			// registered Jetty handlers also see the request.
			sonicHttpsServer.getHandler().handle(sonicHttpsServer, 
					channel.getRequest(), channel.getResponse(), null);

		}
		super.handle(channel);
	}
}
