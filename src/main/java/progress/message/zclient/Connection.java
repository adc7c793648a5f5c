package progress.message.zclient;

import java.io.DataInput;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

import progress.message.broker.RemotePipeSocket;
import progress.message.client.*;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.net.ProgressSocketFactory;
import progress.message.util.VersionData;

/**
 * A client's connection to the broker. A top-level connection connects over
 * its own socket, on channel 0; its child connections (sessions, consumers)
 * connect through it on further channels of that socket. Each request is an
 * mgram on the connection's channel, answered by the broker; messages
 * delivered to a connection go to its message handler while delivery is
 * started.
 */
public class Connection extends DebugObject
{
    /** Acknowledge modes (setAckMode). */
    public static final short TRANSACTED = 0;
    public static final short AUTO_ACKNOWLEDGE = 1;
    public static final short CLIENT_ACKNOWLEDGE = 2;
    public static final short DUPS_OK_ACKNOWLEDGE = 3;
    public static final short SINGLE_MESSAGE_ACKNOWLEDGE = 4;

    // the client exceptions a broker's error id is thrown as
    private static final Class[] BROKER_ERRORS = {EAlreadyConnected.class, EAnonymousConnectionDisallowed.class,
        EBrokerVersionMismatch.class, EConnectFailure.class, EConnectionLimitExceeded.class, ECredentialInUse.class,
        EInauthenticBroker.class, EInauthenticClient.class, EIntegrityCompromised.class, EInterrupted.class,
        EInvalidSubjectSyntax.class, EInvalidTTLException.class, ENetworkFailure.class, ENotConnected.class,
        EPasswordExpired.class, ESecurityGeneralException.class, ESecurityPolicyViolation.class, ESecuritySemanticsViolation.class,
        EUnknownBrokerHost.class, EUserAlreadyConnected.class};

    protected ISocket m_socket = null;
    protected Credentials m_credentials;
    /** 1 once its socket belongs to another connection, which goes on with it. */
    protected int m_state = 0;
    private String m_appId;
    private MessageHandler m_handler;
    // the handlers added, each for the subjects it binds
    private final CopyOnWriteArrayList<MessageHandler> m_handlers = new CopyOnWriteArrayList<MessageHandler>();
    private Session m_defaultSession;
    private ClientListener m_listener = null;
    private ClientSender m_sender = null;
    private int m_channel = -1;
    private long m_clientId = -1;
    private volatile boolean m_connected = false;
    private volatile boolean m_dropped = false;
    private boolean m_deliveryStarted = false;
    private short m_ackMode = AUTO_ACKNOWLEDGE;
    private boolean m_standbyBrokerConnectAllowed = false;
    private int m_connectTimeout = 0;
    private byte m_brokerSessionVer = MgramConverter.SESSION_VERSION;
    private VersionData m_partnerProductVersion = null;
    /** What the broker answered to the connect. */
    protected NegotiatedConnectParms m_brokerConnectParms = null;
    private boolean m_loadBalancing = false;
    // the URL connected to, and one the broker redirected the connect to
    private String m_url = null;
    private String m_redirectURL = null;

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
     * Connects this top-level connection to the broker at url,
     * [tcp://]host:port or https://host:port, or over the socket it was
     * given. If the broker's load balancing redirects it, it connects to the
     * broker of the URL the broker answered instead.
     *
     * @exception EUnknownBrokerHost if the host is not known
     * @exception EConnectFailure if nothing listens there
     */
    public void connect(String url)
    {
        try
        {
            if (m_socket == null)
                m_socket = openSocket(new BrokerURL(url));
        }
        catch (MalformedURLException e)
        {
            throw new EConnectFailure(e.getMessage());
        }
        m_url = url;
        try
        {
            m_sender = new ClientSender("ClientSender " + m_appId, m_socket);
            m_listener = new ClientListener("ClientListener " + m_appId, m_socket, m_sender);
        }
        catch (IOException e)
        {
            closeSocket();
            throw new EConnectFailure(e.toString());
        }
        if (!(m_socket instanceof RemotePipeSocket))
        {
            m_sender.start();
            m_listener.start();
        }
        connect(-1);
        if (m_redirectURL != null)
        {
            m_listener.removeChannel(m_channel);
            closeSocket();
            m_socket = null;
            connect(m_redirectURL);
        }
    }

    /**
     * Connects this connection as a child of parent, through parent's
     * connection to the broker.
     */
    public void connect(Connection parent, long parentId)
    {
        m_socket = parent.m_socket;
        m_sender = parent.m_sender;
        m_listener = parent.m_listener;
        connect(parentId);
    }

    private void connect(long parentId)
    {
        m_channel = m_listener.addChannel(this);
        try
        {
            long id = newRequestId();
            IMgram reply = request(BrokerConnectHandshaker.buildRequest(m_channel, id, m_appId, m_credentials, parentId,
                                                                        m_standbyBrokerConnectAllowed, loadBalancing(parentId), m_url),
                                  m_connectTimeout);
            m_clientId = result(reply);
            DataInput in = reply.getPayloadInputStreamHandle();
            in.readLong();
            m_redirectURL = m_clientId < 0 ? in.readUTF() : null;
            if (m_redirectURL != null)
                return;
            m_brokerSessionVer = selectSessionVer(MgramConverter.SESSION_VERSION, in.readByte());
            m_partnerProductVersion = new VersionData(in.readShort(), in.readShort(), in.readShort());
            if (m_brokerSessionVer != MgramConverter.SESSION_VERSION)
                throw new EBrokerVersionMismatch(String.valueOf(m_brokerSessionVer));
            m_brokerConnectParms = new NegotiatedConnectParms(m_brokerSessionVer);
        }
        catch (IOException e)
        {
            m_listener.removeChannel(m_channel);
            if (m_channel == 0)
                closeSocket();
            throw new EConnectFailure(e.toString());
        }
        catch (EGeneralException e)
        {
            m_listener.removeChannel(m_channel);
            if (m_channel == 0)
                closeSocket();
            throw e;
        }
        m_connected = true;
    }

    /** What the connect asks of the broker's load balancing: a child connection nothing. */
    private long loadBalancing(long parentId)
    {
        if (parentId >= 0 || !m_loadBalancing)
            return BrokerConnectHandshaker.LOAD_BALANCING_OFF;
        return m_redirectURL != null ? BrokerConnectHandshaker.LOAD_BALANCING_REDIRECTED : BrokerConnectHandshaker.LOAD_BALANCING_ON;
    }

    private static ISocket openSocket(BrokerURL url)
    {
        try
        {
            return ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(url.getBrokerProtocol())).createProgressSocket(null,
                url.getBrokerHostName(), url.getBrokerPort(), null, null);
        }
        catch (UnknownHostException e)
        {
            throw new EUnknownBrokerHost(url.getBrokerHostName());
        }
        catch (IOException e)
        {
            throw new EConnectFailure(url + ": " + e.getMessage());
        }
    }

    private void closeSocket()
    {
        if (m_socket instanceof RemotePipeSocket)
            return;
        if (m_sender != null)
            m_sender.shutdown();
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
            // closing anyway
        }
    }

    /**
     * Ends the connection; its message handler stops. A durable subscription
     * of the connection stays with the broker. A top-level connection closes
     * its socket.
     *
     * @param force no effect here
     */
    public void disconnect(boolean force)
    {
        if (m_connected)
        {
            m_connected = false;
            try
            {
                request(MgramFactory.getMgramFactory().buildRequest(IMgram.DISCONNECT, m_channel, newRequestId()), 0);
            }
            catch (ENotConnected e)
            {
                // dropped already
            }
            m_listener.removeChannel(m_channel);
            if (m_channel == 0)
                closeSocket();
        }
        if (m_handler != null)
            m_handler.close();
        for (MessageHandler handler : m_handlers)
            handler.close();
    }

    /**
     * Adds a handler of the messages whose subjects it binds; the handler
     * given at construction takes the others.
     */
    public void addMessageHandler(MessageHandler handler)
    {
        handler.setConnection(this);
        m_handlers.add(handler);
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    /**
     * Whether the connection may connect to a broker that is not active,
     * such as the standby of a replicated pair; by default it may not.
     */
    public void setStandbyBrokerConnectAllowed(boolean allowed)
    {
        m_standbyBrokerConnectAllowed = allowed;
    }

    /**
     * Whether the broker may balance the connect of this top-level
     * connection among its collective, redirecting it to another broker;
     * off by default.
     */
    public void setEnableLoadBalancing(boolean enable)
    {
        m_loadBalancing = enable;
    }

    /** No effect here: the socket factories connect within the system's timeout. */
    public void setSocketConnectTimeout(long timeout)
    {
    }

    /** Milliseconds the connect waits for the broker's answer; 0 waits until it comes. */
    public void setConnectTimeout(int timeout)
    {
        m_connectTimeout = timeout;
    }

    /** No effect here: the connection sends no pings of its own. */
    public void setSyncPingInterval(int interval)
    {
    }

    /** No effect here: the socket factories take no settings of a connection. */
    public void setProperties(Hashtable properties)
    {
    }

    /**
     * The session version of the connection: of those of the client and
     * the broker, the one selectSessionVer chose at the connect.
     */
    public byte getBrokerSessionVer()
    {
        return m_brokerSessionVer;
    }

    /** The product version of the broker, from its answer to the connect. */
    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }

    /** The session version used with a broker of serverSessionVer: the lower one. */
    public byte selectSessionVer(byte defaultSessionVer, byte serverSessionVer)
    {
        return (byte) Math.min(defaultSessionVer, serverSessionVer);
    }

    /** Who the connection connected as: its user and application id. */
    public ClientSecurityContext getSecurityContext()
    {
        return new ClientSecurityContext(getEffectiveUid(), m_appId);
    }

    /** The user the connection connected as. */
    public String getEffectiveUid()
    {
        return m_credentials == null ? null : m_credentials.getUsername();
    }

    /** The sender of the connection's socket. */
    public ClientSender getClientSender()
    {
        return m_sender;
    }

    /**
     * Called by the reader of the socket after it handled an mgram, on the
     * connection of channel 0: a subclass may stop the reader there. None
     * here.
     */
    protected void pauseIfMark()
    {
    }

    /** Called when the broker dropped the connection; nothing here. */
    protected void connDroppedIBHook()
    {
    }

    /**
     * Lets go of the connection without a disconnect: its reader stops
     * handing it anything, and its socket closes unless it was handed over
     * (m_state 1).
     */
    protected void cleanUp()
    {
        m_connected = false;
        if (m_listener != null)
            m_listener.removeChannel(m_channel);
        if (m_state != 1 && m_channel == 0)
            closeSocket();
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

    /** The connection's channel on its socket. */
    public int getChannel()
    {
        return m_channel;
    }

    /** The sender of the connection's socket. */
    public ClientSender getSender()
    {
        return m_sender;
    }

    public Session getDefaultSession()
    {
        return m_defaultSession;
    }

    /** The subject of the messages the broker delivers to this client alone. */
    public String getDirectedSubject()
    {
        return SessionConfig.getDirectedSubject(m_clientId);
    }

    long newRequestId()
    {
        if (m_listener == null)
            throw new ENotConnected(String.valueOf(m_appId));
        return m_listener.expectReply();
    }

    /**
     * Sends request, whose id newRequestId gave, and waits for its reply.
     *
     * @param timeout milliseconds; 0 waits until the reply comes
     * @exception EGeneralException if no reply came in time, or the client
     *            exception of the broker's error id
     * @exception ENotConnected if the connection is or goes down
     */
    IMgram request(IMgram request, int timeout)
    {
        send(request);
        IMgram reply;
        try
        {
            reply = m_listener.awaitReply(request.getRequestId(), timeout);
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted(e.toString());
        }
        if (reply == null)
            throw new EGeneralException(-1, prAccessor.getString("REQUEST_TIMED_OUT") + timeout);
        if (reply.getErrorId() != 0)
            throw brokerError(reply.getErrorId(), readText(reply));
        return reply;
    }

    /** Sends m without waiting for a reply. */
    void send(IMgram m)
    {
        if (m_dropped || m_listener == null || m_listener.isDropped())
            throw new ENotConnected(String.valueOf(m_appId));
        m_sender.send(m);
    }

    /** The value of a result. */
    static long result(IMgram reply)
    {
        try
        {
            return reply.getPayloadInputStreamHandle().readLong();
        }
        catch (IOException e)
        {
            throw new EGeneralException(-1, e.toString());
        }
    }

    private static String readText(IMgram reply)
    {
        try
        {
            return reply.getPayloadInputStreamHandle().readUTF();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * The client exception of errorId, else an EGeneralException.
     */
    private static EGeneralException brokerError(int errorId, String text)
    {
        for (int i = 0; i < BROKER_ERRORS.length; i++)
        {
            try
            {
                EGeneralException e = (EGeneralException) BROKER_ERRORS[i].getConstructor(String.class).newInstance(text);
                if (e.getErrorId() == errorId)
                    return e;
            }
            catch (ReflectiveOperationException e)
            {
                // not of this form
            }
        }
        return new EGeneralException(errorId, text);
    }

    public synchronized void startDelivery()
    {
        request(MgramFactory.getMgramFactory().buildRequest(IMgram.START_DELIVERY, m_channel, newRequestId()), 0);
        m_deliveryStarted = true;
    }

    /**
     * Stops the delivery of messages; what was delivered and not acknowledged
     * is delivered again, as a successor, once delivery starts again.
     */
    public synchronized void stopDelivery()
    {
        request(MgramFactory.getMgramFactory().buildRequest(IMgram.STOP_DELIVERY, m_channel, newRequestId()), 0);
        m_deliveryStarted = false;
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
     * Takes a message the broker delivered to this connection.
     */
    void deliver(Envelope envelope)
    {
        MessageHandler handler = m_handler;
        for (MessageHandler added : m_handlers)
        {
            if (added.binds(envelope.getMessage().getSubject().getSubjectString()))
            {
                handler = added;
                break;
            }
        }
        if (handler == null)
            return;
        if (!handler.isGuaranteed())
            m_defaultSession.acknowledge(envelope);
        handler.enqueue(envelope);
    }

    /**
     * Called when the broker dropped this connection: the handler bound
     * to the client subject brokerConnectionDropped hears of it.
     */
    public void connectionDropped()
    {
        m_connected = false;
        m_dropped = true;
        connDroppedIBHook();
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
