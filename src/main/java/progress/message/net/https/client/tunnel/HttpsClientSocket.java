package progress.message.net.https.client.tunnel;

import com.bradetec.security.ssl.DefaultBasicAuthenticator;
import com.bradetec.security.ssl.DefaultHostnameVerifier;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import progress.message.net.http.client.tunnel.HttpClientSocket;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.https.Handler;
import progress.message.net.https.IHttpsSocket;
import progress.message.net.https.client.HTTPSURLConnection;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

/**
 * Extends HttpClientSocket, reuses it with small additions for HTTPS.
 */
public final class HttpsClientSocket extends HttpClientSocket implements
        IHttpsSocket {

    
    /**
     * HTTPS authentication parameter names.
     */
    public static final String HTTPS_PARAM_PROXY_AUTHENTICATION    = "sonic.https.proxyAuthentication";
    public static final String HTTPS_PARAM_PROXY_USERNAME          = "sonic.https.proxyUsername";
    public static final String HTTPS_PARAM_PROXY_PASSWORD          = "sonic.https.proxyPassword";
    public static final String HTTPS_PARAM_PROXY_AUTHENTICATOR     = "sonic.http.authenticator";
    public static final String HTTPS_PARAM_USE_ANY_HOSTNAME_VERIFIER = "sonic.https.useAnyHostnameVerifier";
    public static final String HTTPS_PARAM_HOSTNAME_VERIFIER       = "sonic.https.hostnameVerifier";
    
    /**
     * Shared by all instances; used only while m_useSonicHandler is true.
     */
    private static URLStreamHandler s_handler = new Handler();
    
    // DEFAULT Hostname verifier - to disable further runtime checks
    private static HostnameVerifier s_anyHostnameVerifier = new DefaultHostnameVerifier();
    /**
     * The class name is kept so initProxyAuthentication can tell whether this verifier is already
     * the JVM-wide default and skip installing it again.
     */
    private static String s_anyHostnameVerifierName = s_anyHostnameVerifier.getClass().getName();   
    
	/**
	 * Set once, in the static block; when true, every instance uses the default URL handler.
	 */
	private static boolean s_usePlugin = false;
	
    // FALSE = do NOT use the Sonic https handler, use the default URL handler instead
    private boolean m_useSonicHandler = true;
    /**
     * The plugin check runs first and returns, so proxy authentication is never initialized under
     * the plugin. Proxy authentication also switches to the default handler, because it installs
     * process-wide defaults used by HttpsURLConnection.
     */
    protected void init() {
    	m_useSonicHandler = true;
    	if (s_usePlugin) {
    		m_useSonicHandler = false;
    		return;
    	}
		if (SessionConfig.HTTPS_TUNNELING_PROXY_AUTHENTICATION) {
			m_useSonicHandler = false;
			initProxyAuthentication();
		}    	
    }
	
    static {
    	// initialize s_usePlugin
        SecurityManager sm = System.getSecurityManager();
        
        // A security manager whose class name starts with "sun.plugin" marks the browser plugin
        // environment.
        if (sm != null) {
        	Class smClazz = sm.getClass();
        	if (smClazz.getName().startsWith("sun.plugin")) {
        		s_usePlugin = true;
        	}
        }
    }    
    
    /**
     * Captured from the first HTTPSURLConnection response and kept until disconnect clears them.
     */
    private   X509Certificate   m_peerCertificate        = null;
    private   X509Certificate[] m_peerCertificateChain   = null;
    
    public X509Certificate getPeerCertificate() { return m_peerCertificate; }
    public X509Certificate[] getPeerCertificateChain() { return m_peerCertificateChain; }

    /**
     * Constructor
     */
    public HttpsClientSocket(String host, int port, Object props,
            IHttpProxyConfig pConfig) throws UnknownHostException, IOException {
        super(host, port, props, pConfig);
    }
    
    /**
     * Show host, port, tunnelUrl, and connectionId
     * @return info about this socket
     */
    public String toString()
    {
        return( super.toString() );
    }
    
    // ABSTRACT CLASS CALLOUTS
    
    /**
     * Return protocol - "https"
     * @return "https" string
     */
    protected String getProtocol() {
        return "https";
    }

    /**
     * Create a new HTTPS URL
     * @param protocol to use
     * @param host destination of URL
     * @param port to use
     * @param file in URL
     * @return the https URL 
     */
    protected URL newURL(String protocol, String host, int port, String file)
        throws MalformedURLException {
    	if (!m_useSonicHandler) {
    		return new URL(protocol, host, port, file);
    	}
    	return new URL(protocol, host, port, file, s_handler);
    }
    
    /**
     * Create a new HTTPS URL
     * @param url to connect to
     * @param spec to append
     * @return the https URL 
     * @throws MalformedURLException
     */
    protected URL newURL(URL url, String spec) throws MalformedURLException {
    	if (!m_useSonicHandler) {
    		return new URL(url, spec);
    	}
        return new URL(url, spec, s_handler);
    }
    
    /**
     * When the Sonic https handler is not used and not running in the plugin,
     * the Content-Length request header is removed.
     */
    protected URLConnection doHTTPConnection(URL url, Hashtable reqProps) throws IOException {
        // Applies only on the default handler path outside the plugin. reqProps is modified in
        // place, so the caller's table loses the entry too.
        if ((!m_useSonicHandler) && (!s_usePlugin))  { reqProps.remove("Content-Length"); }
    	URLConnection urlConnection = super.doHTTPConnection(url, reqProps);
    	// The proxy config is passed on only to the Sonic connection type; other connection types
    	// never receive it.
    	if ((m_httpProxyConfig != null) && (urlConnection instanceof HTTPSURLConnection)) 
    		((HTTPSURLConnection) urlConnection).setProxyConfig(m_httpProxyConfig);
    	return( urlConnection );
    }
      
    /**
     * Mark the ssl connection as available for multiplexing.
     * @param connection
     */
    protected void markConnectionAvailable(URLConnection connection) {
    	if (connection instanceof HTTPSURLConnection) 
    		((HTTPSURLConnection) connection).markSSLSocketAvailable();
    }
     
    /**
     * Shutdown input stream; only skips and closes the stream when the
     * Sonic https handler is not used.
     * @throws IOException
     */
    protected void doneInput(InputStream in) throws IOException {
    	// With the Sonic handler the stream is left open. A null stream is ignored on both paths.
    	if ((m_useSonicHandler) || (in == null)) return;
        // close the input stream
    	skipDataAndClose(in);
    }
    
    /**
     * Shutdown output stream; only closes the stream when the
     * Sonic https handler is not used.
     * @throws IOException
     */
    protected void doneOutput(OutputStream out) throws IOException {
    	if ((m_useSonicHandler) || (out == null)) return;
        out.close();
    }   

    /**
     * Clear unneeded data from stream
     * @param connIS stream of data
     * @param lenParam length to read - Content-length or sonic header
     */
    protected void clearUnneededDataFromStream(InputStream connIS, int lenParam) 
    	throws IOException {
    	
    	// Copied so the count can be raised to what is already available.
    	int len = lenParam;
    	
    	if (connIS == null) return;

    	// On the default handler path the length is ignored; whatever is available is skipped and
    	// the stream closed.
    	if (!m_useSonicHandler) {
            // close the input stream
        	skipDataAndClose(connIS);
        	return;
    	}
    	
        if (len >= 0)
        {
            traceLen(connIS, len);
            // reads and discards the pending data from the connection
            if (connIS.available() > len) len = connIS.available();
            final byte[] blackhole = new byte[len]; // len is the number of bytes
            while(len > 0) {
                int read = connIS.read(blackhole, 0, len);
                // End of stream stops the loop even if fewer than len bytes were read.
                if (read < 0) break;
                len -= read;
            }
            
            traceClearMessage();
            return;
        }
        // With no known length, draining only starts if data is already available. It then reads
        // until end of stream, at most 1024 bytes per read.
        if (len < 0 && connIS.available() > 0)
        {
            // no length is known: read and discard until the end of the stream
            traceLen(connIS, len);
            byte[] blackhole = new byte[Math.min(connIS.available(), 1024)];
            while (connIS.read(blackhole)!=-1);
            traceClearMessage();
        }
    }
    
    /**
     * Skips only what available() reports, so bytes that have not yet arrived are not consumed
     * before the close.
     */
    private void skipDataAndClose(InputStream connIS) throws IOException {
        while (connIS.available()>0) {
            connIS.skip(connIS.available());
        }
        connIS.close();    	
    }
    
    private void traceClearMessage() {
    }

    private static void traceLen(InputStream connIS, int len) throws IOException {
    }

    /**
     * Remove connection header (for https, need to keep outpipe alive)
     * @return close request header
     */
    protected Hashtable getCloseHeader() {
        Hashtable closeReqProps = super.getCloseHeader();
        // The Connection header is dropped only on the default handler path.
        if (!m_useSonicHandler) closeReqProps.remove("Connection");
        return( closeReqProps );
    }
    
    /**
     * Content length of the response; for the request data path it is
     * read from the first 4 bytes of the stream.
     * @param conn connection to read from
     * @return content length
     * @throws IOException on read error or when the broker closed the connection
     */
    protected int getContentLength(URLConnection conn) throws IOException {
        int contentLength;
        // Only the /SC/ReqData path carries its length as a 4-byte prefix. Other paths use the
        // Content-Length header, which is -1 when unknown.
        if (! conn.getURL().getPath().equals("/SC/ReqData")) 
        {
            contentLength = conn.getContentLength();
        } 
        else 
        {
            byte[] cid = new byte[4];
            new DataInputStream(conn.getInputStream()).readFully(cid);
            // Big-endian decode. Bytes 00 00 01 00 give 256. The first byte is not masked, so its
            // sign carries: FF FF FF FF gives -1, which means the broker closed the connection.
            contentLength = ((( (int) cid[0]) << 24) |
                             (((int) cid[1] & 0xff) << 16) |
                             (((int) cid[2] & 0xff) << 8) |
                             ((int) cid[3] & 0xff));

            if (contentLength == -1) {
            	throw new EOFException("Connection closed by the broker.");
            }
        }
        return contentLength;
		
    }
    
    /**
     * Get status from response url connection.
     * HTTPS also gets the peer certificate.
     * @param conn connection to get result from
     * @return status code, 200 when none can be parsed
     * @throws IOException
     */
    protected int getResponseCode(URLConnection conn) throws IOException {
    	// Certificate and chain are fetched only while unset, so the first response after a
    	// disconnect defines them.
    	if (conn instanceof HTTPSURLConnection) {
    		int ret = ((HTTPSURLConnection) conn).getHTTPResponseCode();
    		if (m_peerCertificate == null) 
    			m_peerCertificate = ((HTTPSURLConnection) conn).getPeerCertificate();
    		if (m_peerCertificateChain == null) {
    			m_peerCertificateChain = ((HTTPSURLConnection) conn).getPeerCertificateChain();
    		}
    		return ret;
    	}
    	// Fallback parses the status line. For example, "HTTP/1.1 404 Not Found" becomes
    	// "http/1.1" then 404. A null header, or a first token not starting with "http", gives
    	// 200.
    	String header = conn.getHeaderField(0);
    	if (header != null) {
    		header = header.toLowerCase();
    		StringTokenizer tokenizer = new StringTokenizer(header);
    		String token = tokenizer.nextToken();
    		if (token != null && token.startsWith("http")) {
    			String status = tokenizer.nextToken();
    			return Integer.parseInt(status);
    		}
    	}    	
        return( 200 );
    }

    /**
     * Reads the connection id from the first 4 bytes of the stream.
     * @param conn connection to read from
     * @return connection id
     * @throws IOException on read error
     */
    protected int getConnectionId(URLConnection conn) throws IOException {
        byte[] cid = new byte[4];
        new DataInputStream(conn.getInputStream()).readFully(cid);
        // Same big-endian decode as the /SC/ReqData length: 00 00 00 2A gives 42.
        return( ((( (int) cid[0]) << 24) |
                 (((int) cid[1] & 0xff) << 16) |
                 (((int) cid[2] & 0xff) << 8) |
                 ((int) cid[3] & 0xff) ));
    }
        
    /**
     * Disconnect with url connection
     * @param conn connection for https
     */
    protected void disconnect(URLConnection  conn) {
        if (conn instanceof HTTPSURLConnection) 
            ((HTTPSURLConnection) conn).disconnect();
        // Cleared for every connection type, so the next response captures fresh values.
        m_peerCertificate = null;
        m_peerCertificateChain = null;
    }
    
    /**
     * Activates different hostname verifier;
     * Installs proxy authenticator.
     */
    private void initProxyAuthentication() {

        // Everything set here is a process-wide default (hostname verifier, Authenticator) and
        // affects every connection in the JVM.
        String hostnameVerifierName = SessionConfig.HTTPS_TUNNELING_HOSTNAME_VERIFIER;
        HostnameVerifier defaultHostnameVerifier =  HttpsURLConnection.getDefaultHostnameVerifier();
        if ((hostnameVerifierName != null) && (hostnameVerifierName.trim().length() != 0)) {
            hostnameVerifierName = hostnameVerifierName.trim();
            // A named verifier is instantiated only when the current default is a different class.
            // It needs a public no-arg constructor; any failure becomes a RuntimeException
            // carrying only the message.
            if ((defaultHostnameVerifier == null) ||
                (!defaultHostnameVerifier.getClass().getName().equals(hostnameVerifierName))) {
                try {
                    HostnameVerifier hostNameVerifier = (HostnameVerifier)
                    Class.forName(hostnameVerifierName).newInstance();
                    HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            }
        } else if ((SessionConfig.HTTPS_TUNNELING_USE_ANY_HOSTNAME_VERIFIER) &&
                   ((defaultHostnameVerifier == null) ||
                    (!defaultHostnameVerifier.getClass().getName().equals(s_anyHostnameVerifierName)))) {
            // install DEFAULT Hostname verifier - to disable further runtime checks
        	HttpsURLConnection.setDefaultHostnameVerifier(s_anyHostnameVerifier);
        }

        String proxyHost = SessionConfig.HTTPS_TUNNELING_PROXY_HOST;
        if ((proxyHost != null) && (proxyHost.trim().length() != 0)) {
            // The current authenticator setting wins; the deprecated one is used only when the
            // current one is null or blank.
            String authenticator = SessionConfig.HTTPS_TUNNELING_PROXY_AUTHENTICATOR;
            if ((authenticator == null) || (authenticator.trim().length() == 0)) {
                authenticator = SessionConfig.HTTPS_TUNNELING_PROXY_AUTHENTICATOR_DEPRECATED; 
            }
            if ((authenticator != null) && (authenticator.trim().length() != 0)) {
                authenticator = authenticator.trim();
            } else { 
                authenticator = ""; 
            }
            // An explicit authenticator class takes precedence over username and password, which
            // are then not read.
            if (authenticator.length() != 0) {
                try {
                    Authenticator auth = (Authenticator) Class.forName(authenticator).newInstance();
                    Authenticator.setDefault(auth);
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            } else {
                String username = SessionConfig.HTTPS_TUNNELING_PROXY_USERNAME;
                String password = SessionConfig.HTTPS_TUNNELING_PROXY_PASSWORD;
                // Both values must be non-blank; otherwise no authenticator is installed. The
                // values are trimmed before use.
                if ((username != null) && (username.trim().length() != 0) &&
                    (password != null) && (password.trim().length() != 0)) {
                    // install default authenticator with the configured credentials
                    DefaultBasicAuthenticator auth =
                        new DefaultBasicAuthenticator(username.trim(), password.trim());
                    Authenticator.setDefault(auth);
                }
            }
        }
    }
    
}
