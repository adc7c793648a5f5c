package progress.message.interbroker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.LinkedList;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.CWADSMessageHandler;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The broker's collective of neighbor brokers; it has none until the
 * broker joins one. Its thread processes the events of the collective
 * (IBEvent) in their order. On the broker's admin connection it answers
 * the requests of the neighbors under InterbrokerConfig's prefix: the
 * CONVERT of a neighbor that connects (step 1 gets a token, step 2
 * activates it), the exchange of its GuarAckExchanger, and the list of the
 * subjects the neighbor's clients subscribe to, which it subscribes to here.
 */
public final class Interbroker implements IMessageHandler
{
    private static final Interbroker s_interbroker = new Interbroker();

    private final Neighbors m_neighbors = new Neighbors();
    private final IBConfigBean m_config = new IBConfigBean(new IBConfigBeanCache(this));
    private final InterbrokerSession m_session = new InterbrokerSession();
    private final LinkedList<IBEvent> m_events = new LinkedList<IBEvent>();
    private AgentRegistrar m_reg;
    private DebugThread m_thread = null;

    private Interbroker()
    {
    }

    public static Interbroker getInterbroker()
    {
        return s_interbroker;
    }

    /**
     * Binds, on the admin connection, the handler of the neighbors'
     * requests, as the broker starts.
     */
    public void start(AgentRegistrar reg, MessageHandler handler, Session session)
    {
        m_reg = reg;
        handler.bind(InterbrokerConfig.addPrefix("#"), this);
        session.submitJMSSubscription(new Subject(InterbrokerConfig.addPrefix("#")), new Label(), null, false, false, 4, false);
    }

    /** Takes the collective of the configuration of context, and what changed in it since the last time. */
    public void configurationChanged(IComponentContext context)
    {
        m_config.update(context);
    }

    /** Queues evt for the thread of the Interbroker. */
    synchronized void addEvent(IBEvent evt)
    {
        m_events.addLast(evt);
        notifyAll();
        if (m_thread != null)
            return;
        m_thread = new DebugThread("Interbroker")
        {
            public void threadMain() throws InterruptedException
            {
                while (true)
                    nextEvent().process(Interbroker.this);
            }
        };
        m_thread.setDaemon(true);
        m_thread.start();
    }

    private synchronized IBEvent nextEvent() throws InterruptedException
    {
        while (m_events.isEmpty())
            wait();
        return m_events.removeFirst();
    }

    Neighbors getNeighbors()
    {
        return m_neighbors;
    }

    /** The neighbors connected now. */
    public INeighbor[] getActiveNeighbors()
    {
        return m_neighbors.getConnected();
    }

    /** The collective the broker is a member of, or null. */
    public String getCollective()
    {
        return m_neighbors.getCollective();
    }

    public boolean isNeighbor(long clientId)
    {
        return m_neighbors.get(clientId) != null;
    }

    /** The name of the neighbor clientId, or null. */
    public String getNeighborName(long clientId)
    {
        Neighbor n = m_neighbors.get(clientId);
        return n == null ? null : n.getName();
    }

    /** Queues the event type of the durable subscription cc, whose subscription is sub, for each neighbor (processCWADSUpdate). */
    public void notifyCWADSEvent(int type, IClientContext cc, BrokerSubscription sub)
    {
        addEvent(new CWADSEvent(type, cc, sub));
    }

    /** Sends the event of evt to each connected neighbor. */
    void processCWADSUpdate(CWADSEvent evt)
    {
        Neighbor[] connected = m_neighbors.getConnected();
        for (int i = 0; i < connected.length; i++)
            sendCWADS(connected[i].getID(), evt.getMessage());
    }

    /** Sends the neighbor brokerId the event type of the durable subscription cc at once. */
    public void sendCWADSEvent(int type, IClientContext cc, long brokerId)
    {
        sendCWADS(brokerId, new CWADSEvent(type, cc, cc.getDurableBrokerSubscription()).getMessage());
    }

    /**
     * Sends the neighbor brokerId msg, about durable subscriptions, to the
     * subject of the admin prefix and the name given, or msg's own.
     *
     * @return false if it is not connected
     */
    public boolean sendCWADS(long brokerId, String name, Message msg)
    {
        Connection admin = m_session.getConnection();
        msg.setSubject(SessionConfig.getAdminPrefix(admin.getEffectiveUid(), admin.getApplicationId()) + "." + name);
        return sendCWADS(brokerId, msg);
    }

    private boolean sendCWADS(long brokerId, Message msg)
    {
        try
        {
            m_session.publish(brokerId, msg, 0, true);
            return true;
        }
        catch (ENotConnected e)
        {
            return false;
        }
    }

    public InterbrokerSession getIBSession()
    {
        return m_session;
    }

    public AgentRegistrar getAgentRegistrar()
    {
        return m_reg;
    }

    /** The neighbor id, registered over its connection, is active: its messages go there. */
    void activate(long id)
    {
        Neighbor n = m_neighbors.get(id);
        AgentConnection con = m_reg.getClient(id).getConnection();
        if (n != null && con instanceof InterbrokerConnection)
            n.connected((InterbrokerConnection) con);
    }

    /** The connection to n is up: it is logged, and n gets the subjects this broker's clients subscribe to. */
    void connectEvent(Neighbor n, long token)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("NEIGHBOR_CONNECTED"),
                                                          new Object[] {n.getName(), m_neighbors.getCollective()}), 3);
        subscriptionsChanged();
        final IClientContext ncc = n.getClient();
        final CWADSMessageHandler handler = m_reg.getCWADSMsgHandler();
        if (ncc == null || handler == null)
            return;
        DebugThread handshake = new DebugThread("CWADSNeighborHandshake " + n.getName())
        {
            public void threadMain()
            {
                handler.CWADSNeighborHandshake(ncc);
            }
        };
        handshake.setDaemon(true);
        handshake.start();
    }

    /** The subscriptions of the broker's clients changed: each connected neighbor gets the subjects if they changed for it. */
    public void subscriptionsChanged()
    {
        if (m_neighbors.getCollective() == null)
            return;
        addEvent(new IBEvent()
        {
            public void process(Interbroker ib)
            {
                String[] subjects = m_reg.getLocalSubjects();
                Neighbor[] connected = m_neighbors.getConnected();
                for (int i = 0; i < connected.length; i++)
                    connected[i].sendSubjects(subjects);
            }
        });
    }

    /**
     * The neighbor's request, over the connection agent of its CONVERT, to
     * make it the connection between the two brokers: refused, if its token
     * is not the neighbor's, the connection closes.
     */
    public boolean convert(AgentConnection agent, IMgram request)
    {
        Neighbor n = m_neighbors.getByToken(request.getRequestId());
        if (n == null)
        {
            agent.close();
            return true;
        }
        agent.handOver();
        agent.getAgentSender().sendThrough(MgramFactory.getMgramFactory().buildResult(request, 0));
        try
        {
            InterbrokerConnection con = new InterbrokerConnection(agent.getSocket(), n);
            m_reg.connect(n.getID(), con, true);
            con.getListener().startIfNotStartedOrShutdown();
        }
        catch (IOException | InterruptedException e)
        {
            BrokerComponent.logMessage(e, 2);
        }
        agent.getAgentListener().shutdown();
        return true;
    }

    /** A request of a neighbor, on the admin connection. */
    public void handleMessage(Session s, Envelope envelope)
    {
        Message msg = envelope.getMessage();
        String subject = msg.getSubject().getSubjectString();
        long sender = envelope.getMgram().getBrokerHandle().getSenderID();
        try
        {
            if (subject.equals(InterbrokerConfig.addPrefix("CONVERT")))
                convertRequest(s, envelope, sender);
            else if (subject.equals(InterbrokerConfig.addPrefix("GAX")))
            {
                long token = msg.readLong();
                new GuarAckExchanger(s, m_reg.getId(), m_neighbors.getByToken(token), token).answer(envelope);
            }
            else if (subject.equals(InterbrokerConfig.addPrefix("SUBSCRIPTIONS")) && m_neighbors.get(sender) != null)
                m_neighbors.get(sender).subscribe(m_reg, msg.readUTF());
        }
        catch (IOException e)
        {
            BrokerComponent.logMessage(e, 2);
        }
    }

    /**
     * Step 1, from the client of the broker connecting, whose user is the
     * neighbor's name: the answer holds a new token, or nothing if it is no
     * neighbor or is connected. Step 2, from the neighbor over the converted
     * connection: it is active.
     */
    private void convertRequest(Session s, Envelope envelope, long sender) throws IOException
    {
        Message msg = envelope.getMessage();
        if (msg.readByte() == 1)
        {
            Neighbor n = m_neighbors.get(m_reg.getClient(sender).getUid());
            Message reply = new Message();
            if (n != null && !n.isConnected())
                reply.writeLong(n.newToken());
            s.reply(reply, envelope);
            return;
        }
        Neighbor n = m_neighbors.get(msg.readLong());
        if (n == null || n.getID() != sender)
            return;
        activate(sender);
        m_reg.setDeliveryStarted(sender, true);
        m_reg.getRouterManager().getRouteForwarder().onNewConnection(n, true);
        m_reg.getGSManager().onNewConnection(n, true);
        m_reg.getClusteredQueueManager().onNewConnection(n);
        connectEvent(n, n.getToken());
    }
}
