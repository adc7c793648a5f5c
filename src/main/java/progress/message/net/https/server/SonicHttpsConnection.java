/*
 * Jetty HttpConnection that also carries per-connection TLS details for the SonicHttpsServer that
 * created it: the client address, the peer certificate and chain, and the raw socket. The getters
 * return those fields as they stand, and getCipherSuite reads from the socket.
 */
package progress.message.net.https.server;

import java.net.Socket;

import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnection;

import progress.message.net.ProgressInetAddress;
import progress.message.security.cert.X509Certificate;

/**
 * Https connection of the Sonic https server
 */
public class SonicHttpsConnection extends HttpConnection
{
	SonicHttpsServer m_server = null;
	/**
	 * These fields are package-private so that classes in this package can fill them after
	 * construction; until that happens, their getters return null.
	 */
	ProgressInetAddress m_addr = null;
	X509Certificate m_cert = null;
	Socket m_socket = null;
	X509Certificate [] m_certs;
	
	public SonicHttpsConnection (SonicHttpsServer server, HttpConfiguration config, Connector connector, EndPoint endPoint,
			HttpCompliance compliance, boolean recordComplianceViolations) {
		super(config, connector, endPoint, compliance, recordComplianceViolations);
		m_server = server;
	}
	
	public SonicHttpsServer getSonicHttpsServer() { return traceData(m_server); }
	public ProgressInetAddress getInetAddress () { return traceData(m_addr); }
	public X509Certificate getPeerCertificate () { return traceData(m_cert); }
	public X509Certificate [] getPeerCertificateChain () { return traceData(m_certs); }
	public Socket getSocket() { return traceData(m_socket); }
	
	private <T> T traceData(T data) { 
		return data;
	}
	
	public String getCipherSuite() { 
        // Requires m_socket to be an SSLSocketImpl. A null socket throws NullPointerException, and
        // any other Socket type throws ClassCastException.
        return ((SSLSocketImpl) m_socket).getCipherSuite();
	}
}
