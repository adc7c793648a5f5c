package progress.message.net.http.server;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;

/**
 * The listening socket of an HTTP acceptor: a plain HTTP server
 * (SonicHttpServer) with a connector of its own, whose handler gives each
 * request to the protocol that takes it. None of its protocols opens
 * connections for the broker to accept: accept waits until it closes.
 */
public class HttpServerSocket extends ProgressServerSocket
{
    private final SonicHttpServer m_server;
    private final ServerConnector m_connector;
    private boolean m_closed = false;

    /**
     * Starts the server.
     *
     * @param bindAddr the address it listens on, or null for every one
     * @param props its acceptor's settings
     */
    public HttpServerSocket(ProgressInetAddress bindAddr, int port, Properties props) throws IOException
    {
        final SonicHttpServer server = new SonicHttpServer(bindAddr, port, props, false);
        server.m_server = new Server(server.m_thread_pool);
        m_connector = new ServerConnector(server.m_server);
        m_connector.setHost(bindAddr == null ? null : bindAddr.getDelegateInetAddress().getHostAddress());
        m_connector.setPort(port);
        server.m_server.addConnector(m_connector);
        server.m_server.setHandler(new AbstractHandler()
        {
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                throws IOException
            {
                server.m_httpConnectionHandler.handle(server, request, response, null);
            }
        });
        m_server = server;
        try
        {
            server.m_server.start();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public synchronized ProgressSocket accept() throws IOException
    {
        try
        {
            while (!m_closed)
                wait();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        throw new IOException("closed");
    }

    /** Stops the server. */
    public void close() throws IOException
    {
        synchronized (this)
        {
            m_closed = true;
            notifyAll();
        }
        try
        {
            m_server.stop();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public int getPort()
    {
        return m_connector.getLocalPort();
    }
}
