package progress.message.net.https.server;

import com.bradetec.security.ssl.JSSEConfigManager;
import com.bradetec.security.ssl.SSLUtil;

import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.HttpConnectionHandler;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.ProgressHttpsSocketFactory;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;
import progress.message.net.https.server.tunnel.HttpsTunnelHandlerFactory;
import progress.message.net.prAccessor;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.jsafe.jsafeSSLServerControl;
import progress.message.net.ssl.jsse.jsseSSLControl;

/**
 * A HttpsServer has an underlying Jetty server and a worker threadpool. 
 * Jetty accepts connections on a ServerConnector, which does the SSL 
 * handshake with the client and hands the connection to a SonicHttpsConnection. 
 * The Http Tunneling handler factory then deals with the CONNECT request on 
 * the socket, and gives it to the SonicHttpsServer. Clients of
 * SonicHttpsServer then call SonicHttpsServer.acceptHttpsConnection() to obtain the 
 * SSL encrypted socket.
 */
public class SonicHttpsServer extends SonicHttpServer
{
	private static final long serialVersionUID = 3256438088602695733L;


	private int m_acceptTimeout = -1;

	private boolean  m_stopped = false;

	private static int _connectionCount = 0;

	private static Object _mutex = new Object();

	private transient SonicJettyHttpsConnectionFactory sonicJettyHttpsConnectionFactory;

	private transient SonicHttpsServerConnector sonicHttpsServerConnector;


	/**
	 * @param bindAddr
	 * @param port
	 * @param backlog
	 *
	 * @exception IOException
	 */
	public SonicHttpsServer(
			ProgressInetAddress bindAddr,
			int port,
			int backlog)
					throws IOException {
		this(bindAddr, port, backlog, null);
	}

	/**
	 * @param bindAddr
	 * @param port
	 * @param backlog
	 * @param optArgs
	 *
	 * @exception IOException
	 */
	public SonicHttpsServer(
			ProgressInetAddress bindAddr,
			int             port,
			int             backlog,
			Properties      optArgs )
					throws IOException {

		// The SSL context factory built below reads m_props, and m_server reuses m_thread_pool, so
		// both must already be set by the super constructor. The backlog argument is not passed
		// on.
		super(bindAddr, port, optArgs, false);

        //create a protocol factory for the tunneling handler
        // from DirectConnect
        // this handler processes the CONNECT request to 
        // the Direct Connect broker
        HttpXProtocolHandlerFactory https = 
        		new HttpsTunnelHandlerFactory(null, null);

        
        // Add the factory to HTTP connection handler
        m_httpConnectionHandler.insertProtocolFactory(https, 0);
        
        //create the jetty connection factory
        sonicJettyHttpsConnectionFactory = 
        		new SonicJettyHttpsConnectionFactory(this);
        
        //create the jetty ssl connection factory, will be used inside
        // ServerConnector.
        SslConnectionFactory ssl = new SslConnectionFactory(
        		getServerSSLContextFactory(), 
        		sonicJettyHttpsConnectionFactory.getProtocol());
        
        // create the server with the threadpool from the super class, 
        // part of which is used for processing the requests.
        m_server = new SonicJettyHttpsServer(this, m_thread_pool);

        
        // the ServerConnector creates the socket with the SslConnectionFactory
        // and passes the unencrypted socket to the SonicJettyHttpsConnectionFactory
        sonicHttpsServerConnector = new SonicHttpsServerConnector(m_server, 
        		sonicJettyHttpsConnectionFactory, ssl, TCP_NODELAY);

        // adds the connector to the jetty server
        sonicHttpsServerConnector.setPort(port);
        sonicHttpsServerConnector.setHost(bindAddr == null ? null : bindAddr.getDelegateInetAddress().getHostAddress());
        // The port given to super is not reused here, so the connector needs its own copy. It only
        // starts listening when start() starts m_server.
        m_server.addConnector(sonicHttpsServerConnector);
		
	}
	
    /**
     * Create an SSL Context Factory
     * 
     * @return the jetty supplied SSLContext factory
     * @throws ESocketConfigException
     */
    private SslContextFactory.Server getServerSSLContextFactory() 
    		throws ESocketConfigException
    {
    
		// Every configuration failure leaves this method as an ESocketConfigException, so callers
		// handle one exception type.
		ISSLImpl sslFactory = 
				ProgressHttpsSocketFactory.getSSLFactory();
		
		ISSLControl control = sslFactory.createSSLServerControl();

		/*
		 *  code path to allow created JSAFE control
		 *  to be finished must be dealt with at some point
		 */
		if (control instanceof jsafeSSLServerControl)
		{
            // JSafe controls are rejected before any key or certificate is loaded.
            throw new ESocketConfigException(
                      "JSafe implementation is no longer " +
                      "supported for HTTPS Direct"); 
        }

		// The password may be null. The chain form defaults to LIST and the key form to PKCS8.
		String pwd = SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_PASSWORD", null);

		if (!control.configureKeyAndCertificate(
				SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN", null),
				SSLUtil.getProperty(m_props, "SSL_CERTIFICATE_CHAIN_FORM", "LIST"),
				SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY", null),
				SSLUtil.getProperty(m_props, "SSL_PRIVATE_KEY_FORM", "PKCS8"), pwd))
		{
			throw new ESocketConfigException(
					prAccessor.getString("CertLoadFailure"));
		}

		String cipherSuites =
			SSLUtil.getProperty(m_props, "SSL_CIPHER_SUITES", null);
		Vector cs = SSLUtil.getCipherSuites(cipherSuites, DEBUG);

		if (!control.configureCipherSuites(cs))
		{
			// The raw property is appended to the message, so an unset SSL_CIPHER_SUITES shows up
			// as "null".
			throw new ESocketConfigException(
					prAccessor.getString("CipherSuiteConfig") +
					cipherSuites);
		}

		// Client authentication is on only when the value equals "true", ignoring case.
		if (SSLUtil.getProperty(m_props,"SSL_CLIENT_AUTHENTICATION","false").equalsIgnoreCase("true"))
		{
			String caCertsDir =
				SSLUtil.getProperty(m_props, "SSL_CA_CERTIFICATES_DIR", null);

			try
			{
				// Without SSL_CA_CERTIFICATES_DIR no trust decider is configured, yet client
				// certificates are still required below.
				if (caCertsDir != null &&
						!control.configureTrustDecider(caCertsDir, null))
				{
					throw new ESocketConfigException(
							prAccessor.getString("CACertLoadFailure"));
				}
			}
			catch (Exception ex)
			{
				// This also catches the ESocketConfigException thrown just above and rewraps it.
				// Only the message survives, not the cause.
				throw new ESocketConfigException(ex.getMessage());
			}
		}
		
		try
		{
		    // Any control that is not JSafe is assumed to be JSSE. A ClassCastException ends up as
		    // an ESocketConfigException below.
		    jsseSSLControl jsseControl = (jsseSSLControl) control;
		    JSSEConfigManager configManager = new JSSEConfigManager(m_props, true, DEBUG, jsseControl);
		    
		    SSLContext sslCtx = jsseControl.getSSLContext(configManager);
		    
		    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		    sslContextFactory.setSslContext(sslCtx);
		    String [] csStr = jsseControl.getEnabledCipherSuites();
		    
		    // This reads the same property as the client-authentication check above and must agree
		    // with it.
		    sslContextFactory.setNeedClientAuth(SSLUtil.getBooleanProperty(m_props, "SSL_CLIENT_AUTHENTICATION", false));
		    		    
		    // A null list leaves Jetty's default cipher suites in place.
		    if (csStr != null)
		    {
			    sslContextFactory.setIncludeCipherSuites(csStr);
		    }

		    String protocols = SSLUtil.getProperty(m_props,"SSL_TLS_PREFERRED_PROTOCOLS",null);
		    if (protocols != null)
		    {
			    // A comma-separated list of protocol names.
			    sslContextFactory.setIncludeProtocols(protocols.split("\\s*,\\s*"));
		    }
		    
		    return  sslContextFactory;
		}
		catch (Exception ex)
		{
			// Only the message is kept, and the original stack trace is lost.
			throw new ESocketConfigException(ex.getMessage());	
		}

    }
    
	//TODO: maybe this method should be available in Server also
	public SonicHttpsServerConnector sonicHttpsServerConnector() 
	{
		return sonicHttpsServerConnector;
	}
	
	public QueuedThreadPool getThreadPool() {
		return m_thread_pool;
	}
	
	/**
	 * Starts the embedded Jetty server. 
	 * @throws Exception
	 */
	public void start() throws Exception {
		m_server.start();
	}

	
	/**
	 * Stops the embedded Jetty server. 
	 * @throws Exception
	 */
	@Override
	public void stop() throws Exception {
		// Repeated calls do nothing. The flag is set before super.stop(), so
		// acceptHttpsConnection() refuses new calls even if stopping fails.
		if (m_stopped) return;
		
		m_stopped = true;
		super.stop();
	}
	
	HttpConnectionHandler getHandler() {
		return m_httpConnectionHandler;
	}
	
    public void addHttpsConnection(HttpsConnectionSocket socket) {
    	// This is the producer side of the queue that acceptHttpsConnection() drains, fed by
    	// tunnel handling.
    	m_connectionQueue.add(socket);
    }

	/**
	 * Takes the next tunneled HTTPS connection from the connection queue.
	 * @return  the connection socket, or null if interrupted while waiting.
	 * @exception IOException
	 */
	public HttpsConnectionSocket acceptHttpsConnection()
				throws IOException  
	{
		// The stopped flag is checked only on entry.
		if (m_stopped)
			throw new ESocketConfigException("SonicHttpsServer no longer accepting connection.");
		
		try {
			// Blocks until a tunneled socket is queued. On interrupt it returns null, so callers
			// must check for null.
			return (HttpsConnectionSocket) m_connectionQueue.remove();
		} catch (InterruptedException ie) {
			return null;
		}
	}
}
