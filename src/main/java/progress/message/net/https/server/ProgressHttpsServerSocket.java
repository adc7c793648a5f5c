/*
 * Server socket built on a SonicHttpsServer. Construction starts the server, and accept hands out
 * each queued HTTPS connection wrapped in a ProgressHttpsSocket. Close stops the server and queues
 * a marker socket, so a thread waiting in accept returns with an IOException instead of staying
 * blocked.
 */
package progress.message.net.https.server;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.Properties;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.net.https.client.ProgressHttpsSocket;
import progress.message.net.https.server.tunnel.HttpsConnectionSocket;

class ProgressHttpsServerSocket extends ProgressServerSocket {
  
    private SonicHttpsServer server = null;  

    ProgressHttpsServerSocket(
      Principal principal, int port, int backlog, ProgressInetAddress bindAddr) 
      throws IOException 
    {
        server = new SonicHttpsServer(bindAddr, port, backlog);
        try {
        	server.start();
        } catch ( Exception e ) {
        	// Any start failure is rethrown as an IOException carrying the original stack trace,
        	// so callers only have to handle IOException.
        	IOException ioe = new IOException();
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
    }

    ProgressHttpsServerSocket( Principal principal, int port, int backlog, ProgressInetAddress bindAddr, Properties properties ) 
    	throws IOException
    {
        server = new SonicHttpsServer(bindAddr, port, backlog, properties);
        try {
        	server.start();
        } catch ( Exception e ) {
            IOException ioe = new IOException();
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
    }    

    // marker socket queued on close to wake up a blocked accept()
    private final class EOFSocket extends HttpsConnectionSocket {
      EOFSocket() { super(null, -1, null); }
    }
  
    public final ProgressSocket accept() throws IOException {
        Socket s = server.acceptHttpsConnection();
        // The marker queued by close ends the wait here and is never wrapped as a real socket.
        if (s instanceof EOFSocket) {
            throw new IOException("Socket instance of " + EOFSocket.class.getName());
        }
        return new ProgressHttpsSocket(s);
    }  
  
  
    public final void close() throws IOException {
        try {
        	if (server != null) {
	        	server.stop();
	        	// Queued after stop so that a caller blocked in acceptHttpsConnection receives it;
	        	// any exception from stop or from the queue is ignored.
	        	server.addHttpsConnection(new EOFSocket());
        	}
        } catch (Exception e) { } 
    }  
  
    public int getPort() {
    	// Reports the port of the server's connector, or 0 when there is no server.
    	return server != null ? server.sonicHttpsServerConnector().getPort() : 0;
    }  
}
