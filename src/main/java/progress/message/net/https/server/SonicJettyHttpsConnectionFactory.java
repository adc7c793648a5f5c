/*
 * Serves as the protocol after TLS in SonicHttpsServerConnector, binding every new endpoint to the
 * owning SonicHttpsServer so its requests can reach that server's tunneling handler.
 */
package progress.message.net.https.server;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.HttpConnectionFactory;

// creates SonicHttpsConnection instances in place of Jetty's HttpConnection
public class SonicJettyHttpsConnectionFactory extends HttpConnectionFactory 
{
    private final SonicHttpsServer m_server;
     
    public SonicJettyHttpsConnectionFactory(SonicHttpsServer sonicHttpsServer)
    {      
       m_server = sonicHttpsServer;
    }
   
    public Connection newConnection(Connector connector, EndPoint endPoint)
    {
        logNewConnection(connector,endPoint);
        HttpConnection connection = new SonicHttpsConnection(m_server, getHttpConfiguration(), connector, endPoint, getHttpCompliance(), isRecordHttpComplianceViolations());
        // configure applies the connector's shared settings to the connection before Jetty starts
        // using it.
        return configure(connection, connector, endPoint);
    }

    /**
     * Empty hook for subclasses; nothing is logged by default.
     */
    protected void logNewConnection(Connector connector, EndPoint endPoint)
    {  
      //noop
    }

}
