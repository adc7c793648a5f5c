package progress.message.broker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.resources.prMessageFormat;

/**
 * Keeps the broker's clients and routes their messages: each message
 * published to a subject goes to every subscription whose subject matches it,
 * and from there to the subscription's client, through the client's
 * AgentConnection and channel, while its delivery is started; a message to a
 * client's directed subject goes to that client alone. As the controller of the startup transitions it also carries the
 * broker from STARTUP through recovery to the running state.
 */
public final class AgentRegistrar implements IStateListener, IStateController
{
    private static AgentRegistrar s_agentRegistrar = null;

    private final HashMap<Long, Client> m_clients = new HashMap<Long, Client>();
    private final LinkedHashMap<Long, BrokerSubscription> m_subscriptions = new LinkedHashMap<Long, BrokerSubscription>();
    private final HashMap<String, BrokerSubscription> m_durables = new HashMap<String, BrokerSubscription>();
    private long m_nextId = 1;

    private AgentRegistrar()
    {
    }

    public static synchronized AgentRegistrar getAgentRegistrar()
    {
        if (s_agentRegistrar == null)
            s_agentRegistrar = new AgentRegistrar();
        return s_agentRegistrar;
    }

    public void stateChanging(int newState)
    {
    }

    public void stateChanged(int newState)
    {
    }

    /**
     * Takes the next startup step once the last one completed: STARTUP to
     * RECOVERY, RECOVERY to RECOVERY_COMPLETE, then to STANDALONE.
     */
    public void stateChangeComplete(int state)
    {
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        switch (state)
        {
            case BrokerStatus.STARTUP:
                bsm.setStateRecovery(this);
                break;
            case BrokerStatus.RECOVERY:
                // nothing is recovered yet: the broker keeps no recovery log
                bsm.setStateRecoveryComplete(this);
                break;
            case BrokerStatus.RECOVERY_COMPLETE:
                bsm.setStateStandalone(this);
                break;
            default:
                break;
        }
    }

    public void stateChangeFailed(Throwable t, int state)
    {
    }

    /**
     * Registers a client connected through agent on channel.
     *
     * @param parentId the client the connection is a child of, or -1
     * @return the client's id
     * @exception EClientNotRegistered if the parent is not connected
     */
    public synchronized long connect(AgentConnection agent, int channel, String appId, long parentId)
    {
        Client parent = null;
        if (parentId >= 0)
        {
            parent = m_clients.get(parentId);
            if (parent == null)
                throw new EClientNotRegistered(parentId);
        }
        long id = m_nextId++;
        m_clients.put(id, new Client(agent, channel, appId, parent == null ? id : parent.m_rootId));
        return id;
    }

    /**
     * Removes a client. Its subscriptions end, except the durable ones, which
     * keep what was delivered and not acknowledged for their next connection.
     * A client connected under a durable subscription's own app id (as the
     * MQTT front end's consumers are) that disconnects, not dropped, while
     * the broker is not stopping, ends that subscription too.
     */
    public synchronized void disconnect(long clientId, boolean dropped)
    {
        Client client = m_clients.remove(clientId);
        if (client == null)
            return;
        boolean endDurables = !dropped && !SessionConfig.BROKER_EXITING
                              && client.m_appId.startsWith("$DURABLE$");
        for (Iterator<BrokerSubscription> it = m_subscriptions.values().iterator(); it.hasNext(); )
        {
            BrokerSubscription bs = it.next();
            if (bs.getOwnerId() != clientId)
                continue;
            if (bs.getDurableName() == null || endDurables)
            {
                it.remove();
                if (bs.getDurableName() != null)
                    m_durables.remove(bs.getDurableName());
            }
            else
            {
                bs.setOwnerId(-1);
                bs.requeueUnacked();
            }
        }
    }

    /**
     * Starts or stops the delivery to a client. On stop, what was delivered
     * and not acknowledged is put back to be delivered again.
     */
    public synchronized void setDeliveryStarted(long clientId, boolean started)
    {
        Client client = getClient(clientId);
        client.m_started = started;
        for (BrokerSubscription bs : m_subscriptions.values())
        {
            if (bs.getOwnerId() != clientId)
                continue;
            if (started)
                deliver(bs);
            else
                bs.requeueUnacked();
        }
    }

    /**
     * Subscribes a client to subject. A durable subscription of the same name
     * that no client holds is taken over if it is on the same subject, or
     * replaced if not.
     *
     * @param durableName the name of a durable subscription, or null
     * @return the subscription's id
     */
    public synchronized long subscribe(long clientId, String subject, String durableName, boolean noLocal)
    {
        getClient(clientId);
        if (durableName != null)
        {
            BrokerSubscription old = m_durables.get(durableName);
            if (old != null && old.getOwnerId() >= 0)
                throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("DURABLE_IN_USE"), new Object[] {durableName}));
            if (old != null && old.getSubject().equals(subject))
            {
                old.setOwnerId(clientId);
                deliver(old);
                return old.getId();
            }
            if (old != null)
                unsubscribe(old.getId());
        }
        BrokerSubscription bs = new BrokerSubscription(m_nextId++, subject, durableName, noLocal, clientId);
        m_subscriptions.put(bs.getId(), bs);
        if (durableName != null)
            m_durables.put(durableName, bs);
        return bs.getId();
    }

    /**
     * Ends a subscription; a durable one is deleted with what waits for it.
     */
    public synchronized void unsubscribe(long subscriptionId)
    {
        BrokerSubscription bs = m_subscriptions.remove(subscriptionId);
        if (bs != null && bs.getDurableName() != null)
            m_durables.remove(bs.getDurableName());
    }

    /**
     * Routes a message to the client its directed subject names, or else to
     * each subscription whose subject matches its subject, but not to the
     * publisher's own noLocal subscriptions.
     */
    public synchronized void publish(long clientId, IMgram m)
    {
        long rootId = getClient(clientId).m_rootId;
        String subject = m.getSubject();
        long target = SessionConfig.getDirectedClientId(subject);
        if (target >= 0)
        {
            Client client = m_clients.get(target);
            if (client != null)
                send(client, MgramFactory.getMgramFactory().buildDelivery(m, client.m_channel, 0, 0, false));
            return;
        }
        for (BrokerSubscription bs : m_subscriptions.values())
        {
            if (!Subject.matches(bs.getSubject(), subject))
                continue;
            Client owner = m_clients.get(bs.getOwnerId());
            if (bs.isNoLocal() && owner != null && owner.m_rootId == rootId)
                continue;
            bs.enqueue(m);
            deliver(bs);
        }
    }

    public synchronized void acknowledge(long subscriptionId, long deliveryId)
    {
        BrokerSubscription bs = m_subscriptions.get(subscriptionId);
        if (bs != null)
            bs.acknowledge(deliveryId);
    }

    /**
     * Whether a client may subscribe to subject: any client may, as the broker
     * has no access control yet.
     */
    public boolean isSubscribeAllowed(long clientId, String subject)
    {
        return true;
    }

    /**
     * Forgets every client and subscription, as the broker stops.
     */
    public synchronized void clear()
    {
        m_clients.clear();
        m_subscriptions.clear();
        m_durables.clear();
    }

    /**
     * Hands what waits on bs to its client, if that client is taking
     * deliveries.
     */
    private void deliver(BrokerSubscription bs)
    {
        Client owner = m_clients.get(bs.getOwnerId());
        if (owner == null || !owner.m_started)
            return;
        List<IMgram> deliveries = bs.takeDeliveries(owner.m_channel);
        for (int i = 0; i < deliveries.size(); i++)
            send(owner, deliveries.get(i));
    }

    private static void send(Client client, IMgram m)
    {
        try
        {
            client.m_agent.getAgentSender().send(m);
        }
        catch (ENotConnected e)
        {
            // the client's connection is closing
        }
    }

    private Client getClient(long clientId)
    {
        Client client = m_clients.get(clientId);
        if (client == null)
            throw new EClientNotRegistered(clientId);
        return client;
    }

    private static final class Client
    {
        final AgentConnection m_agent;
        final int m_channel;
        final String m_appId;
        final long m_rootId;
        boolean m_started = false;

        Client(AgentConnection agent, int channel, String appId, long rootId)
        {
            m_agent = agent;
            m_channel = channel;
            m_appId = appId;
            m_rootId = rootId;
        }
    }
}
