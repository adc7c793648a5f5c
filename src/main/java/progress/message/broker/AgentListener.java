package progress.message.broker;

import java.io.DataInput;
import java.io.IOException;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.loadbalancing.LoadBalancingManager;
import progress.message.client.EGeneralException;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RemoteBroker;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.ClientListener;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EUnexpectedMgram;

/**
 * Reads the requests of the clients of an AgentConnection. The first mgram
 * on the socket is the top-level connection's connect request; once it is
 * answered the sender starts, and each further mgram goes by its type to
 * the broker's routing: messages to handleNormal, acknowledgements to
 * handleAck, the other requests, of subscriptions and queues, to the
 * AgentRegistrar and its queue processor, each answered on its channel, and
 * pings are answered. The end of the stream or a bad frame drops the
 * connection.
 */
public class AgentListener extends ClientListener
{
    protected AgentConnection m_connection;
    /** Set by a preconnectLoop that failed and may be tried again on the same connection. */
    protected boolean m_failedConnectAttempt = false;
    /** Who the clients of the connection are, where another connection connected them. */
    protected ClientSecurityContext m_commonSecurityContext = null;
    private boolean m_mainLoop = false;

    public AgentListener(String threadNamePrefix, AgentConnection connection) throws IOException
    {
        super(threadNamePrefix, connection.getSocket(), null);
        m_connection = connection;
    }

    protected void setThreadName()
    {
        setThreadName(m_threadNamePrefix + " " + m_connection);
    }

    protected void beforeMainLoop() throws Exception
    {
        BrokerConnectHandshaker handshaker = new BrokerConnectHandshaker();
        while (true)
        {
            m_failedConnectAttempt = false;
            try
            {
                preconnectLoop(handshaker);
                break;
            }
            catch (IOException | EMgramFormatError | EUnexpectedMgram e)
            {
                if (!m_failedConnectAttempt)
                    throw e;
            }
        }
        connectLoop(handshaker);
        connectSender();
    }

    /**
     * Reads the connect request of the top-level connection.
     */
    protected void preconnectLoop(BrokerConnectHandshaker handshaker) throws IOException, EMgramFormatError, EUnexpectedMgram
    {
        handshaker.setRequest(m_converter.createMgram(m_is));
    }

    /**
     * Answers the connect request; where load balancing sends the client
     * to another broker (LoadBalancingManager), with that broker's URL.
     */
    protected void connectLoop(BrokerConnectHandshaker handshaker)
    {
        handleConnect(handshaker);
    }

    public void setCommonSecurityContext(ClientSecurityContext csc)
    {
        m_commonSecurityContext = csc;
    }

    /** The listener reads in its main loop from now on. */
    protected synchronized void mainLoopReached()
    {
        m_mainLoop = true;
        notifyAll();
    }

    /**
     * Waits until the listener reads in its main loop.
     *
     * @return false if it ended first
     */
    public synchronized boolean waitForMainLoop() throws InterruptedException
    {
        while (!m_mainLoop && isAlive())
            wait(100);
        return m_mainLoop;
    }

    protected void connectSender() throws Exception
    {
        m_connection.getAgentSender().start();
    }

    private void handleConnect(BrokerConnectHandshaker handshaker)
    {
        String url = LoadBalancingManager.onConnect(m_connection, handshaker);
        if (url != null)
        {
            send(handshaker.buildRedirect(url));
            return;
        }
        try
        {
            long id = AgentRegistrar.getAgentRegistrar().connect(m_connection, handshaker.getChannel(), handshaker.getAppId(),
                                                                 handshaker.getCredentials(), handshaker.getParentId(),
                                                                 handshaker.isStandbyBrokerConnectAllowed());
            m_connection.addClient(handshaker.getChannel(), id);
            send(handshaker.buildReply(id));
        }
        catch (EGeneralException e)
        {
            send(handshaker.buildError(e));
        }
    }

    private void send(IMgram m)
    {
        m_connection.getAgentSender().send(m);
    }

    public void dispatch(IMgram m)
    {
        if (m.getType() == IMgram.CONNECT)
        {
            BrokerConnectHandshaker handshaker = new BrokerConnectHandshaker();
            try
            {
                handshaker.setRequest(m);
            }
            catch (EUnexpectedMgram | EMgramFormatError e)
            {
                fatalError(m);
                return;
            }
            handleConnect(handshaker);
            return;
        }
        long clientId = m_connection.getClientId(m.getChannel());
        if (clientId < 0)
        {
            fatalError(m, m.getChannel());
            return;
        }
        try
        {
            switch (m.getType())
            {
                case IMgram.MESSAGE:
                    handleNormal(m);
                    break;
                case IMgram.ACK:
                    handleAck(m);
                    break;
                case IMgram.PING:
                    handlePing(m);
                    break;
                case IMgram.DISCONNECT:
                case IMgram.START_DELIVERY:
                case IMgram.STOP_DELIVERY:
                case IMgram.MAY_SUBSCRIBE:
                case IMgram.SUBSCRIBE:
                case IMgram.UNSUBSCRIBE:
                case IMgram.CREATE_TEMPORARY_QUEUE:
                case IMgram.OPEN_RECEIVER:
                case IMgram.CLOSE_RECEIVER:
                case IMgram.GET:
                    send(MgramFactory.getMgramFactory().buildResult(m, handleRequest(clientId, m)));
                    break;
                default:
                    handleUnexpectedMgramType(m, 2);
                    break;
            }
        }
        catch (EGeneralException e)
        {
            if (m.getType() != IMgram.ACK && !(m.getType() == IMgram.MESSAGE && (m.isRequest() || m.isReply())))
                send(MgramFactory.getMgramFactory().buildError(m, e.getErrorId(), e.getMessage()));
        }
        catch (InterruptedException | EUnexpectedMgram e)
        {
            fatalError(m);
        }
    }

    /**
     * A ping is answered with a result.
     *
     * @exception EUnexpectedMgram if it is no request
     */
    protected void handlePing(IMgram m) throws EUnexpectedMgram
    {
        if (!m.isRequest())
            throw new EUnexpectedMgram(m);
        send(MgramFactory.getMgramFactory().buildResult(m, 0));
    }

    /**
     * The peer broker of a replicated pair asks to convert the connection
     * it opened as a client into a replication channel
     * (ConnectionManager.convert), or a neighbor of the collective into a
     * connection between the two (Interbroker.convert); a neighbor tells of
     * a durable subscription (CWADSMessageHandler); nothing else is taken
     * here.
     */
    protected boolean handleUnexpectedMgramType(IMgram m, int phase)
    {
        if (m.getType() == IMgram.IB_CONVERT)
            return Interbroker.getInterbroker().convert(m_connection, m);
        CWADSMessageHandler cwads = AgentRegistrar.getAgentRegistrar().getCWADSMsgHandler();
        if ((m.getType() == IMgram.DELIVERY_FINISHED || m.getType() == IMgram.REMOTE_RESTORE_DONE) && cwads != null)
        {
            m.getBrokerHandle().setSenderID(m_connection.getClientId(m.getChannel()));
            try
            {
                if (m.getType() == IMgram.DELIVERY_FINISHED)
                    cwads.handleDeliveryFinishedNotification(m);
                else
                    cwads.handleRemoteRestorePhasesDoneMgram(m);
            }
            catch (IOException | InterruptedException e)
            {
                BrokerComponent.logMessage(e, BrokerComponent.getLevelWarning());
            }
            return true;
        }
        ReplicationManager rm = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        if (m.getType() != IMgram.FT_CONVERT || rm == null)
            return false;
        rm.getConnectionMgr().convert(m_connection, m);
        return true;
    }

    /**
     * Routes a message: a publish, answered once routed and once nothing
     * holds its publisher (PublishLimiter), a request or a reply. A publish
     * over a routing connection goes through its remote broker, which drops
     * one it already has, with the message id it has; any other gets its
     * message id here.
     */
    protected void handleNormal(IMgram m) throws InterruptedException
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        long clientId = m_connection.getClientId(m.getChannel());
        IRemoteBroker remote = reg.getRouterManager().getRemoteBroker(m_connection.getRemoteBrokerId());
        if (remote != null && !m.isRequest() && !m.isReply())
            ((RemoteBroker) remote).receive(clientId, m);
        else
        {
            MgramFactory.getMgramFactory().setMessageId(m, reg.getId(), reg.nextTracking());
            reg.publish(clientId, m);
        }
        if (!m.isRequest() && !m.isReply())
            reg.getClient(clientId).getPublishLimiter().answer(MgramFactory.getMgramFactory().buildResult(m, 0));
    }

    /**
     * The application id of the connection's top-level client, on channel
     * 0, in the form "connect id$CONNECTION$" that the MQTT front end gives
     * its connections; another client's application id is its connect id.
     *
     * @return it, or null if no client is connected on channel 0
     */
    public String getChan0Appid()
    {
        long id = m_connection.getClientId(0);
        if (id < 0)
            return null;
        String appId = AgentRegistrar.getAgentRegistrar().getClient(id).getAppid();
        return appId.contains("$CONNECTION$") ? appId : appId + "$CONNECTION$";
    }

    protected void handleAck(IMgram m)
    {
        if (m.getSubscriptionId() == IMgram.QUEUE_SUBSCRIPTION)
            AgentRegistrar.getAgentRegistrar().acknowledgeQueueMsg(m_connection.getClientId(m.getChannel()), m);
        else
            AgentRegistrar.getAgentRegistrar().acknowledge(m.getSubscriptionId(), m.getDeliveryId());
    }

    private long handleRequest(long clientId, IMgram m)
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        DataInput in = m.getPayloadInputStreamHandle();
        try
        {
            switch (m.getType())
            {
                case IMgram.DISCONNECT:
                    m_connection.removeClient(m.getChannel());
                    reg.disconnect(clientId, false);
                    return 0;
                case IMgram.START_DELIVERY:
                case IMgram.STOP_DELIVERY:
                    reg.setDeliveryStarted(clientId, m.getType() == IMgram.START_DELIVERY);
                    return 0;
                case IMgram.MAY_SUBSCRIBE:
                    return reg.isSubscribeAllowed(clientId, in.readUTF()) ? 1 : 0;
                case IMgram.SUBSCRIBE:
                    String subject = in.readUTF();
                    String durableName = in.readUTF();
                    return reg.subscribe(clientId, subject, durableName.length() == 0 ? null : durableName, in.readBoolean(), in.readLong(),
                                         in.readUTF());
                case IMgram.CREATE_TEMPORARY_QUEUE:
                    reg.getQueueProc().createTemporaryQueue(clientId, in.readUTF());
                    return 0;
                case IMgram.OPEN_RECEIVER:
                    String queueName = in.readUTF();
                    String selector = in.readUTF();
                    reg.openQueueReceiver(clientId, queueName, selector.length() == 0 ? null : selector, in.readBoolean());
                    return 0;
                case IMgram.CLOSE_RECEIVER:
                    reg.getQueueProc().closeReceiver(clientId, in.readUTF(), in.readBoolean());
                    return 0;
                case IMgram.GET:
                    queueName = in.readUTF();
                    reg.getQueueProc().get(clientId, queueName, (short) in.readLong(), (int) in.readLong());
                    return 0;
                default:
                    reg.unsubscribe(in.readLong());
                    return 0;
            }
        }
        catch (IOException e)
        {
            throw new EGeneralException(-1, e.toString());
        }
    }

    /**
     * A message on a channel no client is connected on: the connection
     * cannot go on.
     */
    protected void fatalError(IMgram m, int channel)
    {
        fatalError(m);
    }

    protected void fatalError(IMgram m)
    {
        m_connection.close();
        stopSender();
    }

    protected void stopSender()
    {
        m_connection.getAgentSender().shutdown();
    }
}
