package progress.message.zclient;

import progress.message.broker.AgentConnection;
import progress.message.client.Credentials;
import progress.message.client.ENotConnected;
import progress.message.net.ISocket;

/**
 * A client's connection to the broker. A top-level connection connects over
 * its socket; its child connections (sessions, consumers) connect through
 * it and share its socket. Messages delivered to a connection go to its
 * message handler while delivery is started.
 */
public class Connection extends DebugObject
{
    /** Acknowledge modes (setAckMode). */
    public static final short TRANSACTED = 0;
    public static final short AUTO_ACKNOWLEDGE = 1;
    public static final short CLIENT_ACKNOWLEDGE = 2;
    public static final short DUPS_OK_ACKNOWLEDGE = 3;
    public static final short SINGLE_MESSAGE_ACKNOWLEDGE = 4;

    protected ISocket m_socket = null;
    protected Credentials m_credentials;
    private String m_appId;
    private MessageHandler m_handler;
    private Session m_defaultSession;
    private AgentConnection m_broker = null;
    private long m_clientId = -1;
    private volatile boolean m_connected = false;
    private volatile boolean m_dropped = false;
    private boolean m_deliveryStarted = false;
    private short m_ackMode = AUTO_ACKNOWLEDGE;

    public Connection(String appId, Credentials credentials, MessageHandler handler)
    {
        super(null);
        m_appId = appId;
        m_credentials = credentials;
        m_handler = handler;
        m_defaultSession = new Session(this);
        if (handler != null)
            handler.setConnection(this);
    }

    /**
     * Connects this top-level connection to the broker over its socket.
     */
    public void connect(String url)
    {
        m_broker = AgentConnection.getAgentConnection(m_socket);
        m_clientId = m_broker.connect(this, m_appId, m_credentials, -1);
        m_connected = true;
    }

    /**
     * Connects this connection as a child of parent, through parent's
     * connection to the broker.
     */
    public void connect(Connection parent, long parentId)
    {
        m_socket = parent.getSocket();
        m_broker = parent.getBroker();
        m_clientId = m_broker.connect(this, m_appId, null, parentId);
        m_connected = true;
    }

    /**
     * Ends the connection; its message handler stops. A durable subscription
     * of the connection stays with the broker.
     *
     * @param force no effect here
     */
    public void disconnect(boolean force)
    {
        if (m_connected)
        {
            m_connected = false;
            m_broker.disconnect(m_clientId);
        }
        if (m_handler != null)
            m_handler.close();
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    /**
     * Whether the broker dropped this connection.
     */
    public boolean getConnectionDropped()
    {
        return m_dropped;
    }

    public long getClientId()
    {
        return m_clientId;
    }

    public String getApplicationId()
    {
        return m_appId;
    }

    public ISocket getSocket()
    {
        return m_socket;
    }

    public Session getDefaultSession()
    {
        return m_defaultSession;
    }

    /**
     * The broker end of this connection.
     */
    public AgentConnection getBroker()
    {
        if (m_broker == null)
            throw new ENotConnected(String.valueOf(m_appId));
        return m_broker;
    }

    public synchronized void startDelivery()
    {
        m_deliveryStarted = true;
        getBroker().setDeliveryStarted(m_clientId, true);
    }

    /**
     * Stops the delivery of messages; what was delivered and not acknowledged
     * is delivered again, as a successor, once delivery starts again.
     */
    public synchronized void stopDelivery()
    {
        m_deliveryStarted = false;
        getBroker().setDeliveryStarted(m_clientId, false);
    }

    public synchronized boolean getDeliveryStarted()
    {
        return m_deliveryStarted;
    }

    public void setAckMode(short ackMode)
    {
        m_ackMode = ackMode;
    }

    /**
     * Whether a message is acknowledged when its handler is done with it, not
     * by an explicit acknowledge.
     */
    public boolean isAutoAcknowledge()
    {
        return m_ackMode != CLIENT_ACKNOWLEDGE && m_ackMode != SINGLE_MESSAGE_ACKNOWLEDGE;
    }

    /** No effect here: a close does not wait for deliveries under way. */
    public void setDeliveryCloseTimeout(int timeout)
    {
    }

    /** No effect here: no message store limit is reported to publishers. */
    public void setReturnDbLimitExceptions(int mode)
    {
    }

    /**
     * Called by the broker with a message for this connection.
     */
    public void deliver(Envelope envelope)
    {
        if (m_handler == null)
            return;
        if (!m_handler.isGuaranteed())
            m_defaultSession.acknowledge(envelope);
        m_handler.enqueue(envelope);
    }

    /**
     * Called by the broker when it dropped this connection: the handler bound
     * to the client subject brokerConnectionDropped hears of it.
     */
    public void connectionDropped()
    {
        m_connected = false;
        m_dropped = true;
        if (m_handler != null)
        {
            Message msg = new Message();
            msg.setSubject(new Subject(SessionConfig.getClientPrefix() + "brokerConnectionDropped"));
            m_handler.enqueue(new Envelope(msg, new Label()));
        }
    }

    public String toString()
    {
        return "Connection " + m_appId + " (" + m_clientId + ")";
    }
}
