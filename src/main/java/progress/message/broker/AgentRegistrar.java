package progress.message.broker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.client.IPasswordUser;

import progress.message.client.Credentials;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.security.EPermissionConflict;
import progress.message.security.IPermission;
import progress.message.security.SecurityBean;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.resources.prMessageFormat;

/**
 * Keeps the broker's clients and routes their messages: each message
 * published to a subject goes to every subscription whose subject matches it,
 * and from there to the subscription's client, through the client's
 * AgentConnection and channel, while its delivery is started; a message to a
 * client's directed subject goes to that client alone. As the controller of the startup transitions it also carries the
 * broker from STARTUP through recovery to the running state. With security
 * on, a client connects as the user its credentials prove, and may publish
 * and subscribe where the access control lists let that user.
 */
public final class AgentRegistrar implements IStateListener, IStateController, IUser
{
    private static AgentRegistrar s_agentRegistrar = null;
    private static final ExternalDomainAuthSPIConfig s_externalDomainAuthSPIConfig = new ExternalDomainAuthSPIConfig();
    private static volatile IAuthentication s_authenticationSPI = null;

    private volatile SecurityBean m_securityBean = null;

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

    /**
     * The definition of the authentication SPI that authenticates the
     * connecting clients in place of the security bean's users.
     */
    public static ExternalDomainAuthSPIConfig getExternalDomainAuthSPIConfig()
    {
        return s_externalDomainAuthSPIConfig;
    }

    /**
     * Makes and initialises the authentication SPI that the definition
     * names; none, if it names none or the SPI fails.
     */
    public static void initAuthenticationSPI()
    {
        s_authenticationSPI = s_externalDomainAuthSPIConfig.getNewInstance();
    }

    /** The authentication SPI in use, or null. */
    public static IAuthentication getAuthenticationSPI()
    {
        return s_authenticationSPI;
    }

    public SecurityBean getSecurityBean()
    {
        return m_securityBean;
    }

    void setSecurityBean(SecurityBean bean)
    {
        m_securityBean = bean;
    }

    public ProgressPasswordUser getUser(String name)
    {
        return m_securityBean.getUser(name);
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
     * Registers a client connected through agent on channel. A top-level
     * client connects as the user its credentials prove; a child as its
     * parent's user.
     *
     * @param parentId the client the connection is a child of, or -1
     * @return the client's id
     * @exception EClientNotRegistered if the parent is not connected
     * @exception EAnonymousConnectionDisallowed if security is on and no user is given
     * @exception EInauthenticClient if security is on and the credentials prove no user
     */
    public synchronized long connect(AgentConnection agent, int channel, String appId, Credentials credentials, long parentId)
    {
        Client parent = null;
        if (parentId >= 0)
        {
            parent = m_clients.get(parentId);
            if (parent == null)
                throw new EClientNotRegistered(parentId);
        }
        String user = parent == null ? authenticate(credentials) : parent.m_user;
        long id = m_nextId++;
        m_clients.put(id, new Client(agent, channel, appId, user, parent == null ? id : parent.m_rootId));
        return id;
    }

    /**
     * The name of the user that credentials prove: through the authentication
     * SPI if one is in use, else by the password of the security bean's user.
     * Without security, the name given. An empty name is none.
     */
    private String authenticate(Credentials credentials)
    {
        String name = credentials.getUsername();
        if (!Config.ENABLE_SECURITY)
            return name;
        if (name.length() == 0)
            throw new EAnonymousConnectionDisallowed(SecurityConfig.ERRMSG_ANONYMOUS_CONNECTION);
        IAuthentication spi = s_authenticationSPI;
        String password = credentials.getPassword();
        if (spi != null)
        {
            try
            {
                IPasswordUser user = spi.authenticate(name, password.getBytes(), null);
                if (user != null)
                    return user.getName();
            }
            catch (RuntimeException e)
            {
                // not authenticated
            }
        }
        else
        {
            ProgressPasswordUser user = getUser(name);
            if (user != null && user.authenticate(password))
                return name;
        }
        throw new EInauthenticClient(name);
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
        checkPermission(getClient(clientId), subject, IPermission.SubscribePermission, "SUBSCRIBE_DENIED");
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
     *
     * @exception EPermissionConflict if security is on and the publisher may
     *            not publish on the subject, or not guaranteed messages
     */
    public synchronized void publish(long clientId, IMgram m)
    {
        Client publisher = getClient(clientId);
        long rootId = publisher.m_rootId;
        String subject = m.getSubject();
        long target = SessionConfig.getDirectedClientId(subject);
        if (target >= 0)
        {
            Client client = m_clients.get(target);
            if (client != null)
                send(client, MgramFactory.getMgramFactory().buildDelivery(m, client.m_channel, 0, 0, false));
            return;
        }
        checkPermission(publisher, subject, IPermission.PublishPermission | (m.isGuarenteed() ? IPermission.GuaranteedPermission : 0),
                        "PUBLISH_DENIED");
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
     * Whether a client may subscribe to subject: any client may without
     * security; with it, if its user holds the Subscribe permission there.
     */
    public synchronized boolean isSubscribeAllowed(long clientId, String subject)
    {
        return isPermitted(getClient(clientId), subject, IPermission.SubscribePermission);
    }

    private boolean isPermitted(Client client, String subject, int permission)
    {
        return !Config.ENABLE_SECURITY || m_securityBean.checkPermission(client.m_user, subject, permission);
    }

    /**
     * @param denied the key of the text of the exception
     * @exception EPermissionConflict if the client may not
     */
    private void checkPermission(Client client, String subject, int permission, String denied)
    {
        if (!isPermitted(client, subject, permission))
            throw new EPermissionConflict(prMessageFormat.format(prAccessor.getString(denied), new Object[] {client.m_user, subject}));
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
        // the user the client connected as
        final String m_user;
        final long m_rootId;
        boolean m_started = false;

        Client(AgentConnection agent, int channel, String appId, String user, long rootId)
        {
            m_agent = agent;
            m_channel = channel;
            m_appId = appId;
            m_user = user;
            m_rootId = rootId;
        }
    }
}
