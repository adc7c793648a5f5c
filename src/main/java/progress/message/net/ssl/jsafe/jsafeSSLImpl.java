/*
 * Adapts the com.rsa.ssl socket classes to the ISSLImpl interface: it creates client and server
 * controls, opens client SSL sockets (directly or through a proxy tunnel), opens SSL server
 * sockets, and loads CA certificates. Every socket it returns is wrapped in a jsafeSSLSocket,
 * whose certificate getters run the handshake first if it has not happened yet. Client sockets
 * come back with the handshake already done, while sockets from accept defer it. The static DEBUG
 * flag, set through setDebug, is shared by every instance and by controls created afterwards, and
 * a boolean setting read once at class load separately turns on printing of the client cipher
 * suite.
 */
package progress.message.net.ssl.jsafe;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.CompressionMethod;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;
import com.bradetec.security.ssl.SSLUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.TCPProxy;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.net.ssl.ISSLSocket;

/**
 * An implementation of progress.message.net.ssl.ISSLImpl that plugs into the JSAFE framework.
 * 
 * @see progress.message.net.ssl.ISSLImpl
 * @see progress.message.net.ssl.ISSLControl
 */

public class jsafeSSLImpl implements ISSLImpl
{
  /**
   * Static, so a setDebug call on any instance changes debug output for all instances; it is read
   * when controls are created, on each socket creation and on each handshake.
   */
  private static boolean DEBUG = false;
  
  public ISSLControl createSSLClientControl() throws ESocketConfigException
  {
    ISSLControl control = new jsafeSSLClientControl();
    return enableControlDebug(control);
  }

  public ISSLControl createSSLServerControl() throws ESocketConfigException
  {
    ISSLControl control = new jsafeSSLServerControl();
    return enableControlDebug(control);
  }

  /**
   * Debug is applied only at creation time: a control made while DEBUG is false stays non-debug
   * even if setDebug(true) is called later.
   */
  private static ISSLControl enableControlDebug(ISSLControl control)
  {
    if(DEBUG) control.setDebug(true);
    return control;
  }
  
  class jsafeSSLSocket implements ISSLSocket
  {
    SSLSocket m_impl = null;
    /**
     * Tracks whether a handshake was already attempted; createSSLSocket passes true, accepted
     * server sockets pass false.
     */
    boolean m_handshakeDone = false;
    
    jsafeSSLSocket(SSLSocket s, boolean handshakeDone)
    {
      m_impl = s;
      m_handshakeDone = handshakeDone;
    }

    public Socket getImpl() { return m_impl; }
    
    public progress.message.security.cert.X509Certificate getPeerCertificate()
    {
      // Runs the handshake lazily so that a peer chain exists; a failed handshake yields null
      // rather than an exception.
      if (!m_handshakeDone) 
        try {
          startHandshake();
        } catch (IOException ex) { return null; }
      
      try {
        X509Certificate[] certChain = m_impl.getPeerCertificateChain();
        // Only the first chain entry is wrapped; a zero-length array throws on index 0, and the
        // catch below turns that into null.
        return certChain != null ? new jsafeX509Certificate(certChain[0]) : null;
      } catch(Exception ex) {
        if (DEBUG) ex.printStackTrace();
        return null;
      }
    }

    public progress.message.security.cert.X509Certificate[] getPeerCertificateChain() 
    {
      if (!m_handshakeDone) 
        try {
          startHandshake();
        } catch (IOException ex) { return null; }

      X509Certificate[] certs = m_impl.getPeerCertificateChain();
      // Null and zero-length chains both give null; otherwise each entry is wrapped, keeping the
      // library's order.
      if (certs == null || certs.length == 0) return null;
      
      progress.message.security.cert.X509Certificate[] x509certs =
        new progress.message.security.cert.X509Certificate[certs.length];
      for (int i = 0; i<certs.length; i++)
        x509certs[i] = new jsafeX509Certificate(certs[i]);
      return x509certs;
    }

    public InetAddress getInetAddress()
    {
      // Reports the remote address of the plain socket the SSL socket is layered on, or null when
      // there is no parent or it has no address.
      if (m_impl.parentSocket != null && m_impl.parentSocket.getInetAddress() != null)
        return m_impl.parentSocket.getInetAddress();
      else
        return null;
    }

    public String getCipherSuite()
    {
      return m_impl.getCipherSuite().getCipherSuiteName();
    }
    
    public void startHandshake() throws IOException
    {
      if (DEBUG) System.out.println(Thread.currentThread()+" starting ssl handshake ...");
      // Set before the attempt, so a failed handshake is not retried by the certificate getters.
      m_handshakeDone = true;
      try {
        // Requesting both streams is what drives the handshake here, just as in createSSLSocket.
        m_impl.getInputStream();
        m_impl.getOutputStream();
      } catch (IOException ex) {
        if (DEBUG) ex.printStackTrace();
        // close the underlying conn as well
        m_impl.parentSocket.close();
        // The parent is closed first, then the SSL wrapper, and the original exception is rethrown
        // unchanged.
        m_impl.close();
        throw ex;
      }
      
      // Independent of DEBUG: when only the class-load setting is on, just the cipher suite line
      // is printed.
      if (DEBUG_CLIENT_CIPHER && m_impl != null) {
        System.out.println("Cipher suite: "+m_impl.getCipherSuite().getCipherSuiteName());
      }
      
      if (DEBUG && m_impl != null) {
        System.out.println("Connection info:");
        System.out.println("Cipher suite:  "+m_impl.getCipherSuite().getCipherSuiteName());
        CompressionMethod compMethod = m_impl.getCompression();
        if (compMethod != null)  {
          System.out.println("Compression method:  "+compMethod.getCompressionMethodName());
        }
        else {
          System.out.println("Compression method:  NONE");
        }
        System.out.println();            
        System.out.println("Peer information:");
        // Only the first certificate's subject and issuer are printed.
        X509Certificate clientChain[] = m_impl.getPeerCertificateChain();
        if (clientChain != null) {
          System.out.println("Subject name:");
          System.out.println(clientChain[0].getSubjectName().toString());
          System.out.println("Issuer name:");
          System.out.println(clientChain[0].getIssuerName().toString());
          System.out.println();            
        } else System.out.println(" No peer information available.");
        System.out.println();            
      }      
    }
    
    public void setSoTimeout(int timeout) throws IOException
    {
      m_impl.setSoTimeout(timeout);
    }
  }

  /**
   * Defaults to false and can become true only in the static block below; setDebug never touches
   * it.
   */
  private static boolean DEBUG_CLIENT_CIPHER = false;
  // This is still supposed to be static -- just initialized in a static block
  static
  {
    // Reads SSL_DEBUG.CLIENT_CIPHER with FALSE as the default, and a null result is also treated
    // as false.
    Boolean b = 
      SSLUtil.getBooleanProperty(null, "SSL_DEBUG.CLIENT_CIPHER", Boolean.FALSE);
    if ((b != null) && b.booleanValue())
    {
      DEBUG_CLIENT_CIPHER = true;
    }
  }
      
  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, Object properties) throws UnknownHostException, IOException
  {
    // Passing a null proxyHost, port -1 and a null proxy config sends the call to the
    // direct-connection branch.
    return createSSLSocket(host, port, control, null, -1, properties, null);
  }

  public ISSLSocket createSSLSocket(String host, int port, ISSLControl control, String proxyHost, int proxyPort, Object properties, IHttpProxyConfig pConfig) throws UnknownHostException, IOException
  {
    SSLSocket socket = null;
    ((jsafeSSLClientControl) control).setProtocolVersions(properties);
    try
    {
      // A proxy config counts only when its host is non-blank after trimming and its port is not
      // -1; for example, a host of "  " falls through to the proxyHost/proxyPort check.
      if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0 && pConfig.getPort() != -1)
      {
        Socket tunnelingSocket = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, pConfig);
        socket = new SSLSocket(tunnelingSocket, (SSLParams) control.getContext());
      }
      else if (proxyHost != null && proxyPort != -1)
      {
        // Tunnels through proxyHost:proxyPort without a proxy configuration object.
        Socket tunnelingSocket = TCPProxy.connectProxy(host, port, proxyHost, proxyPort, null);
        socket = new SSLSocket(tunnelingSocket, (SSLParams) control.getContext());
      }
      else
      {
        // Direct connection; the control's context must be an SSLParams, or the cast throws.
        socket = new SSLSocket(host, port, (SSLParams) control.getContext());
      }
    }
    catch (SSLException ex)
    {
      // Library SSLExceptions become SocketExceptions that keep only the message text, so callers
      // see an IOException subtype.
      SocketException sx = new SocketException(
        "An error occured during SSL handshake: " + ex.getMessage());
      throw sx;
    }


    // This should do the handshake when connected ...
    try
    {
      socket.getInputStream();
      socket.getOutputStream();
    }
    catch (IOException ex)
    {
      // The socket is closed before the IOException is rethrown, so a failed handshake leaves no
      // open connection behind.
      socket.close();
      throw ex;
    }

    if (DEBUG_CLIENT_CIPHER && socket != null) {
      System.out.println("Cipher suite: "+socket.getCipherSuite().getCipherSuiteName());
    }
    
    if (DEBUG && socket != null) {
      System.out.println("Connection info:");
      System.out.println("Cipher suite:  "+socket.getCipherSuite().getCipherSuiteName());
      CompressionMethod compMethod = socket.getCompression();
      if (compMethod != null)  {
        System.out.println("Compression method:  "+compMethod.getCompressionMethodName());
      }
      else {
        System.out.println("Compression method:  NONE");
      }
      System.out.println();            
      System.out.println("Peer information:");
      X509Certificate clientChain[] = socket.getPeerCertificateChain();
      if (clientChain != null) {
        System.out.println("Subject name:");
        System.out.println(clientChain[0].getSubjectName().toString());
        System.out.println("Issuer name:");
        System.out.println(clientChain[0].getIssuerName().toString());
        System.out.println();            
      } else System.out.println(" No peer information available.");
      System.out.println();            
    }
    
    // Marked handshake-done, so the certificate getters will not start it again.
    return new jsafeSSLSocket(socket, true);
  }

  public ISSLServerSocket createSSLServerSocket(InetAddress bindAddr,
    int port,
    int backlog,
    ISSLControl     serverControl,
    Object properties)
    throws IOException
  {
    // A non-null address is wrapped in ProgressInetAddress; null stays null all the way into the
    // SSLServerSocket constructor.
    return createSSLServerSocket(
                                bindAddr == null ? null : new ProgressInetAddress(bindAddr),
                                port, backlog, serverControl, properties);
  }
    
  public ISSLServerSocket createSSLServerSocket(ProgressInetAddress bindAddr,
                                                int port,
                                                int backlog,
                                                ISSLControl control,
                                                Object properties)
                                                throws IOException
  {
    ((jsafeSSLServerControl) control).setProtocolVersions(properties);
    // The control must be a jsafeSSLServerControl because of the cast just above; its protocol
    // versions are set before its SSLParams context builds the listening socket.
    SSLServerSocket serverSocket = 
          new SSLServerSocket(port, backlog, 
            bindAddr == null ? null : bindAddr.getDelegateInetAddress(), 
            (SSLParams) control.getContext());

    // Local class: each instance wraps one listening socket and returns every accepted connection
    // as a jsafeSSLSocket.
    class jsafeSSLServerSocket implements ISSLServerSocket
    {
      SSLServerSocket m_impl = null;
      jsafeSSLServerSocket(SSLServerSocket s)
      {
        m_impl = s;
      }

      public ServerSocket getImpl() { return m_impl; }
      
      /* (non-Javadoc)
       * @see progress.message.net.ssl.ISSLServerSocket#accept()
       */
      public ISSLSocket accept() throws IOException
      {
        String errorMessage = null;
        com.rsa.ssl.SSLSocket s = null;
        try {
          s = (com.rsa.ssl.SSLSocket) m_impl.accept();
        } catch(Exception e) {
          if (s != null) try { s.close(); } catch(Exception e2) {}
          errorMessage = e.getMessage();
        }
        // Any accept failure, or a null result, becomes an IOException whose text starts with the
        // caught message; if accept returns null without throwing, errorMessage is null and the
        // text reads "null. accept() returned null.".
        if (s == null) throw new IOException(errorMessage+". accept() returned null.");
        // The handshake is not done yet; it starts on the first startHandshake call or certificate
        // query.
        return new jsafeSSLSocket(s, false);
      }
      
      public void setSoTimeout(int timeout) throws IOException
      {
        m_impl.setSoTimeout(timeout);
      }
    }
    return new jsafeSSLServerSocket(serverSocket);
  }

  
  /**
   * Read a CA certificate from a disk file.
   * 
   * @param   file The file containing the certificate.
   * @return  An X509Certificate representing the certificate in <code>file</code>,
   *    or <code>null</code> if it could not be loaded for whatever reason.
   * @see     progress.message.security.cert.X509Certificate
   */
  public progress.message.security.cert.X509Certificate loadCertificate(File file)
  {
    return jsafeX509Certificate.loadX509Certificate(file);
  }
  
  /**
   * Read a CA certificate from a disk file.
   * 
   * @param   file The file containing the certificate.
   * @return  An X509Certificate representing the certificate in <code>file</code>,
   *    or <code>null</code> if it could not be loaded for whatever reason.
   * @see     progress.message.security.cert.X509Certificate
   */
  public progress.message.security.cert.X509Certificate loadCertificate(String file)
  {
    return jsafeX509Certificate.loadX509Certificate(file);
  }
  
  /**
   * Sets the debugging mode to on or off.
   * 
   * @param on Set debugging on if <b>true</b>, off if <b>false</b>
   */
  public void setDebug(boolean   on)
  {
    // Assigns the static field, so this switches debug for every instance and for controls created
    // later.
    DEBUG = on;
  }
}
