package progress.message.broker;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.mqtt.MqttBrokerConnection;
import progress.message.net.ProgressServerSocket;
import progress.message.net.ProgressSocket;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.DebugThread;
import progress.message.resources.prMessageFormat;

/**
 * Holds the broker's acceptors by name, and accepts the connections that
 * arrive on them: an acceptor whose PROTOCOL property is MQTT or MQTTS hands
 * each to a new MqttBrokerConnection, one whose PROTOCOL is TCP or HTTPS to
 * a new AgentConnection.
 */
public final class AcceptorHolder
{
    private static AcceptorHolder s_acceptorHolder = new AcceptorHolder();

    private final LinkedHashMap<String, Acceptor> m_acceptors = new LinkedHashMap<String, Acceptor>();
    private final Set<BaseConnection> m_connections = Collections.newSetFromMap(new WeakHashMap<BaseConnection, Boolean>());
    private long m_nextSocketId = 1;

    public static AcceptorHolder getAcceptorHolder()
    {
        return s_acceptorHolder;
    }

    public synchronized void addAcceptor(Acceptor acceptor)
    {
        m_acceptors.put(acceptor.getAcceptorName(), acceptor);
    }

    public synchronized Acceptor getAcceptor(String name)
    {
        return m_acceptors.get(name);
    }

    public synchronized void removeAcceptor(String name)
    {
        m_acceptors.remove(name);
    }

    /**
     * The acceptors, as one table (name to Acceptor) per protocol (the
     * PROTOCOL property), in the order the protocols' first acceptors came.
     */
    public synchronized Enumeration getAcceptors()
    {
        LinkedHashMap<String, Hashtable<String, Acceptor>> byProtocol = new LinkedHashMap<String, Hashtable<String, Acceptor>>();
        for (Acceptor acc : m_acceptors.values())
            byProtocol.computeIfAbsent(acc.getProperties().getProperty("PROTOCOL", ""), p -> new Hashtable<String, Acceptor>())
                .put(acc.getAcceptorName(), acc);
        return new Vector<Hashtable<String, Acceptor>>(byProtocol.values()).elements();
    }

    /** The acceptor that came first, or null if there is none. */
    public synchronized Acceptor getPrimaryAcceptor()
    {
        return m_acceptors.isEmpty() ? null : m_acceptors.values().iterator().next();
    }

    private synchronized Acceptor[] acceptors()
    {
        return m_acceptors.values().toArray(new Acceptor[0]);
    }

    /**
     * The acceptors of the given name, or null if there is none.
     */
    public synchronized Enumeration getAcceptors(String name)
    {
        Acceptor acc = m_acceptors.get(name);
        if (acc == null)
            return null;
        Vector<Acceptor> v = new Vector<Acceptor>();
        v.add(acc);
        return v.elements();
    }

    /** None here: this broker has no routing acceptor. */
    public String getDefaultRoutingURL()
    {
        return null;
    }

    /**
     * Opens the acceptor's socket and starts accepting on it.
     */
    public void startAcceptor(Acceptor acceptor) throws IOException
    {
        acceptor.createServerSocket();
        new AcceptThread(acceptor).start();
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ACCEPTING"), new Object[] {acceptor.getURL()}), 3);
    }

    /**
     * Starts each acceptor; one that cannot open is logged and left closed.
     */
    public void startAcceptors()
    {
        Acceptor[] acceptors = acceptors();
        for (int i = 0; i < acceptors.length; i++)
        {
            Acceptor acceptor = acceptors[i];
            try
            {
                startAcceptor(acceptor);
            }
            catch (IOException ex)
            {
                BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("ACCEPTOR_FAILED"), new Object[] {acceptor.getURL()}), ex, 2);
            }
        }
    }

    /**
     * Stops every acceptor, and closes the connections they accepted; the
     * acceptors are removed, unless kept to be started again.
     */
    public void stopAcceptors(boolean keep)
    {
        Acceptor[] acceptors = acceptors();
        for (int i = 0; i < acceptors.length; i++)
            acceptors[i].stopAcceptor();
        BaseConnection[] connections;
        synchronized (this)
        {
            if (!keep)
                m_acceptors.clear();
            connections = m_connections.toArray(new BaseConnection[0]);
            m_connections.clear();
        }
        for (int i = 0; i < connections.length; i++)
            connections[i].close();
    }

    private void accepted(Acceptor acceptor, ProgressSocket socket)
    {
        String protocol = acceptor.getProperties().getProperty("PROTOCOL");
        try
        {
            long socketId;
            synchronized (this)
            {
                socketId = m_nextSocketId++;
            }
            if ("TCP".equals(protocol) || "HTTPS".equals(protocol))
            {
                AgentConnection connection = new AgentConnection(socket, socketId);
                connection.setAcceptor(acceptor);
                synchronized (this)
                {
                    m_connections.add(connection);
                }
                connection.startListener();
                return;
            }
            if (!"MQTT".equals(protocol) && !"MQTTS".equals(protocol))
                throw new IOException(prMessageFormat.format(prAccessor.getString("NO_PROTOCOL_HANDLER"), new Object[] {acceptor}));
            MqttBrokerConnection connection = new MqttBrokerConnection(socket, acceptor, socketId);
            synchronized (this)
            {
                m_connections.add(connection);
            }
            connection.getListener().startIfNotStartedOrShutdown();
        }
        catch (IOException e)
        {
            BrokerComponent.logMessage(e, 2);
            try
            {
                socket.close();
            }
            catch (IOException ignore)
            {
                // dropped anyway
            }
        }
    }

    private final class AcceptThread extends DebugThread
    {
        private final Acceptor m_acceptor;

        AcceptThread(Acceptor acceptor)
        {
            super("Acceptor " + acceptor.getAcceptorName());
            m_acceptor = acceptor;
        }

        public void threadMain()
        {
            ProgressServerSocket ss;
            while ((ss = m_acceptor.getServerSocket()) != null)
            {
                ProgressSocket socket;
                try
                {
                    socket = ss.accept();
                }
                catch (IOException e)
                {
                    if (m_acceptor.getServerSocket() != null)
                        BrokerComponent.logMessage(e, 2);
                    continue;
                }
                accepted(m_acceptor, socket);
            }
        }
    }
}
