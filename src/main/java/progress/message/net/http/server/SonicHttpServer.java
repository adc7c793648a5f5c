package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Properties;

import com.bradetec.net.http.direct.DirectHttpHandlerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import progress.message.net.ProgressInetAddress;

/**
 * The base of the broker's HTTP servers: an embedded Jetty server, made by
 * the subclass or the HttpServerSocket, its pool of worker threads, the
 * handler that gives each request to the protocol that takes it (the direct
 * HTTP protocol of the URL entries its settings name, after those the
 * subclass puts first), and the queue of the connections the protocols
 * open, which the broker accepts.
 */
public class SonicHttpServer
{
    protected static final boolean TCP_NODELAY = true;

    protected static boolean DEBUG = false;

    /** How long a stop waits for the worker threads, in milliseconds. */
    private static final long STOP_TIME = 1000;

    /** The server's settings; never null. */
    protected Properties m_props;

    protected QueuedThreadPool m_thread_pool;

    /** The Jetty server; the subclass makes it, with its connector. */
    protected Server m_server = null;

    protected HttpConnectionHandler m_httpConnectionHandler = new HttpConnectionHandler();

    protected ConnectionQueue m_connectionQueue = new ConnectionQueue();

    /**
     * @param bindAddr the address the subclass's connector listens on, or
     *        null for every one
     * @param port the port it listens on
     * @param optArgs the server's settings, or null
     * @param daemon whether the worker threads are daemon threads
     */
    public SonicHttpServer(ProgressInetAddress bindAddr, int port, Properties optArgs, boolean daemon)
        throws IOException
    {
        m_props = optArgs == null ? new Properties() : optArgs;
        m_thread_pool = new QueuedThreadPool();
        m_thread_pool.setName("HttpServer " + (bindAddr == null ? "" : bindAddr.toString()) + ":" + port);
        m_thread_pool.setDaemon(daemon);
        m_httpConnectionHandler.insertProtocolFactory(new DirectHttpHandlerFactory(m_props), 0);
    }

    /**
     * Stops the Jetty server and its threads.
     */
    public void stop() throws Exception
    {
        // after half of this, the threads of requests that wait are interrupted
        m_thread_pool.setStopTimeout(STOP_TIME);
        if (m_server != null)
            m_server.stop();
    }

    /**
     * The connections opened over the server, for the broker to accept.
     */
    public static class ConnectionQueue
    {
        private final LinkedList<Socket> m_queue = new LinkedList<Socket>();

        public synchronized void add(Socket socket)
        {
            m_queue.addLast(socket);
            notifyAll();
        }

        /**
         * Waits for the next connection.
         */
        public synchronized Socket remove() throws InterruptedException
        {
            while (m_queue.isEmpty())
                wait();
            return m_queue.removeFirst();
        }
    }
}
