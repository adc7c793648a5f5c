/*
 * Socket adapter around an ISSLSocket that lets code expecting a java.net.Socket use it.
 * Certificate, cipher suite and handshake calls go to the ISSLSocket itself, while socket calls go
 * to the plain Socket returned by its getImpl. The inherited Socket state is never connected, so
 * any Socket method not overridden here runs against that unconnected base object and not against
 * the underlying connection.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import progress.message.net.ssl.ISSLSocket;
import progress.message.security.cert.X509Certificate;

/**
 * Socket wrapper that delegates all calls to the socket of an ISSLSocket.
 */
public class SSLSocketImpl extends Socket implements ISSLSocket {
		
	/**
	 * Delegate for every override. It is set once by the public constructor and must not be null,
	 * since each method dereferences it.
	 */
	private ISSLSocket m_isslSocket;
	
	/**
	 * Blocks construction without a delegate: any call to this constructor, including by
	 * reflection, throws IllegalAccessError.
	 */
	private SSLSocketImpl() {
		throw new IllegalAccessError("Cannot create an instance of " + SSLSocketImpl.class.getName() + ". Use other constructor.");
	}
	
	/**
	 * The implicit super() call creates an unconnected Socket that this class leaves unused.
	 * Because getImpl is called again in each delegated method, the target is whatever socket the
	 * ISSLSocket returns at that moment.
	 */
	public SSLSocketImpl(ISSLSocket isslSocket) {
        m_isslSocket = isslSocket;
	}
	
    /** 
     * Gets the peerCertificate.
     * 
     * @return the peerCertificate
     */
    public X509Certificate getPeerCertificate() {
    	return m_isslSocket.getPeerCertificate();
    }
    
    /** 
     * Gets the peerCertificate chain.
     * 
     * @return the peerCertificate Chain
     */
    public X509Certificate[] getPeerCertificateChain() {
    	return m_isslSocket.getPeerCertificateChain();
    }
	
	public String getCipherSuite()
	{
		return m_isslSocket.getCipherSuite();
	}



	public Socket getImpl() {
		return m_isslSocket.getImpl();
	}



	@Override
	public void startHandshake() throws IOException {
		// Runs the handshake on the delegate. Socket itself declares no such method, so the
		// override annotation refers to ISSLSocket.
		m_isslSocket.startHandshake();
	}


	 /**
	  * Binding acts on the underlying socket, and the local address getters read from that same
	  * socket.
	  */
	 public void bind(SocketAddress bindpoint) throws IOException {
		 m_isslSocket.getImpl().bind(bindpoint);
	 }


	 /**
	  * Closes the underlying socket. The synchronized modifier locks this wrapper and not the
	  * delegate, so it does not serialize with calls made on the underlying socket directly.
	  */
	 public synchronized void close() throws IOException {
		 m_isslSocket.getImpl().close();
	 }


	 /**
	  * Both connect overloads act on the underlying socket, so isConnected and the address getters
	  * reflect their result.
	  */
	 public void connect(SocketAddress endpoint, int timeout) throws IOException {
		 m_isslSocket.getImpl().connect(endpoint, timeout);
	}


	 public void connect(SocketAddress endpoint) throws IOException {
		 m_isslSocket.getImpl().connect(endpoint);
	}


	 public SocketChannel getChannel() {
		 return m_isslSocket.getImpl().getChannel();
	}


	 public InetAddress getInetAddress() {
		 return m_isslSocket.getImpl().getInetAddress();
	}


	 /**
	  * Streams come straight from the underlying socket, so reads and writes on them bypass this
	  * wrapper entirely.
	  */
	 public InputStream getInputStream() throws IOException {
	 	 return m_isslSocket.getImpl().getInputStream();
	 }


	 public boolean getKeepAlive() throws SocketException {
		 return m_isslSocket.getImpl().getKeepAlive();
	}


	 public InetAddress getLocalAddress() {
		 return m_isslSocket.getImpl().getLocalAddress();
	}


	 public int getLocalPort() {
		 return m_isslSocket.getImpl().getLocalPort();
	}


	 public SocketAddress getLocalSocketAddress() {
		 return m_isslSocket.getImpl().getLocalSocketAddress();
	}


	 public boolean getOOBInline() throws SocketException {
		 return m_isslSocket.getImpl().getOOBInline();
	}


	 public OutputStream getOutputStream() throws IOException {
		 return m_isslSocket.getImpl().getOutputStream();
	}


	 public int getPort() {
		 return m_isslSocket.getImpl().getPort();
	}


	 public synchronized int getReceiveBufferSize() throws SocketException {
		 return m_isslSocket.getImpl().getReceiveBufferSize();
	 }

	 public SocketAddress getRemoteSocketAddress() {
		 return m_isslSocket.getImpl().getRemoteSocketAddress();
	}


	 public boolean getReuseAddress() throws SocketException {
		 return m_isslSocket.getImpl().getReuseAddress();
	}


	 public synchronized int getSendBufferSize() throws SocketException {
		 return m_isslSocket.getImpl().getSendBufferSize();
	}


	 public int getSoLinger() throws SocketException {
		 return m_isslSocket.getImpl().getSoLinger();
	}


	 public synchronized int getSoTimeout() throws SocketException {
		 return m_isslSocket.getImpl().getSoTimeout();
	}


	 public boolean getTcpNoDelay() throws SocketException {
		 return m_isslSocket.getImpl().getTcpNoDelay();
	}


	 public int getTrafficClass() throws SocketException {
		 return m_isslSocket.getImpl().getTrafficClass();
	 }

	 public boolean isBound() {
		return m_isslSocket.getImpl().isBound();
	}


	 public boolean isClosed() {
		 return m_isslSocket.getImpl().isClosed();
	}


	 public boolean isConnected() {
		 return m_isslSocket.getImpl().isConnected();
	}


	 public boolean isInputShutdown() {
		 return m_isslSocket.getImpl().isInputShutdown();
	}


	 public boolean isOutputShutdown() {
		 return m_isslSocket.getImpl().isOutputShutdown();
	}


	 public void sendUrgentData(int data) throws IOException {
		 m_isslSocket.getImpl().sendUrgentData(data);
	}


	 public void setKeepAlive(boolean on) throws SocketException {
		 m_isslSocket.getImpl().setKeepAlive(on);
	 }

	 public void setOOBInline(boolean on) throws SocketException {
		 m_isslSocket.getImpl().setOOBInline(on);
	}


	 public synchronized void setReceiveBufferSize(int size) throws SocketException {
		 m_isslSocket.getImpl().setReceiveBufferSize(size);
	}


	 public void setReuseAddress(boolean on) throws SocketException {
		 m_isslSocket.getImpl().setReuseAddress(on);
	}


	 public synchronized void setSendBufferSize(int size) throws SocketException {
		 m_isslSocket.getImpl().setSendBufferSize(size);
	}


	 public void setSoLinger(boolean on, int linger) throws SocketException {
		 m_isslSocket.getImpl().setSoLinger(on, linger);
	}


	 /**
	  * Timeouts and buffer sizes are set on the underlying socket and read back from it by the
	  * matching getters.
	  */
	 public synchronized void setSoTimeout(int timeout) throws SocketException {
		 m_isslSocket.getImpl().setSoTimeout(timeout);
	}


	 public void setTcpNoDelay(boolean on) throws SocketException {
		 m_isslSocket.getImpl().setTcpNoDelay(on);
	}


	 public void setTrafficClass(int tc) throws SocketException {
		 m_isslSocket.getImpl().setTrafficClass(tc);
	}


	 public void shutdownInput() throws IOException {
		 m_isslSocket.getImpl().shutdownInput();
	}


	 public void shutdownOutput() throws IOException {
		 m_isslSocket.getImpl().shutdownOutput();
	}


	 /**
	  * Returns the underlying socket's text, so logs describe the actual connection rather than
	  * this wrapper.
	  */
	 public String toString() {
		 return m_isslSocket.getImpl().toString();
	 }
}
