package progress.message.broker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pass.client.IPasswordUser;

import progress.message.client.Credentials;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticClient;
import progress.message.client.EUserAlreadyConnected;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.ft.ClientContextDescriptor;
import progress.message.ft.FailoverConfig;
import progress.message.ft.ReplicationChannel;
import progress.message.ft.ReplicationManager;
import progress.message.broker.gs.GSManager;
import progress.message.broker.loadbalancing.ContextExchange;
import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.gr.RouterManager;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.security.EPermissionConflict;
import progress.message.security.IPermission;
import progress.message.security.SecurityBean;
import progress.message.util.QueueUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.ISubject;
import progress.message.zclient.IUser;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.resources.prMessageFormat;

/**
 * Keeps the broker's clients and routes their messages: each message
 * published to a subject goes to every subscription whose subject matches it,
 * and from there to the client context it is delivered by: the
 * subscription's client, or a durable subscription's own context, which
 * delivers to the client that holds it; a message to a client's directed
 * subject goes to that client alone. As the controller of the startup
 * transitions it also carries the broker from STARTUP through recovery to
 * the running state; the recovery opens the message store and the recovery
 * log in DATA_DIR, registers the durable subscriptions the store keeps and
 * replays the log, then starts the queues (AgentQueueProcessor) and the
 * broker's own internal connection, the admin session, which answers on
 * the echo and end global transaction subjects. A message published to
 * $Q.name goes to the queue name, one to $Q.node::name to the routing
 * queue (or, for this broker's own node, to the queue name), one whose
 * JMSDeliveryTime is ahead to the delayed delivery queue first. A subscription whose label has an
 * expiration time ends then. With security on, a client connects as the
 * user its credentials prove, and may publish and subscribe where the
 * access control lists let that user. A broker of a replicated pair goes
 * from STARTUP to WAITING instead, recovering on the way, and its
 * ReplicationManager carries it on; it takes clients once ACTIVE, and sends
 * its durable subscriptions and stored messages to the standby as they
 * change.
 */
public final class AgentRegistrar implements IStateListener, IStateController, IUser
{
    private static AgentRegistrar s_agentRegistrar = null;
    private static final ExternalDomainAuthSPIConfig s_externalDomainAuthSPIConfig = new ExternalDomainAuthSPIConfig();
    private static volatile IAuthentication s_authenticationSPI = null;

    private volatile SecurityBean m_securityBean = null;

    // the contexts of the clients and of the durable subscriptions, by id
    private final ConcurrentHashMap<Long, ClientContext> m_contexts = new ConcurrentHashMap<Long, ClientContext>();
    private final LinkedHashMap<Long, BrokerSubscription> m_subscriptions = new LinkedHashMap<Long, BrokerSubscription>();
    // by app id (Durable.appid)
    private final HashMap<String, Durable> m_durables = new HashMap<String, Durable>();
    private long m_nextId = 1;
    private final AtomicLong m_nextDeliveryId = new AtomicLong(1);
    // per neighbor whose connection dropped, the guaranteed messages it did not acknowledge
    private final HashMap<Long, List<IMgram>> m_neighborBacklog = new HashMap<Long, List<IMgram>>();

    private File m_tempDir = null;
    private LogManager m_logManager = null;
    private BrokerDatabase m_brokerDb = null;
    private MsgSaver m_msgSaver = null;
    private MsgRestoreMgr m_msgRestoreMgr = null;
    private final StatsManager m_statsManager = new StatsManager();
    private final InitRestoreFlowController m_initRestoreFC = new InitRestoreFlowController();
    private final DeleteSubscriptionManager m_deleteSubscriptionManager = new DeleteSubscriptionManager(this);
    private final DurableManager m_durableManager = new DurableManager(this);
    private final RemoteRestoreManager m_remoteRestoreManager = new RemoteRestoreManager(this);
    private final DisconnectTimerManager m_disconnectTimerManager = new DisconnectTimerManager();
    private volatile CWADSMessageHandler m_cwadsMsgHandler = null;
    private final FlowControlManager m_flowControlManager = new FlowControlManager();
    private final RouterManager m_routerManager = new RouterManager();
    private final ClusteredQueueManager m_clusteredQueueManager = new ClusteredQueueManager();
    private RoutingConfiguration m_routingConfig = null;
    private final TransactionMgr m_transactionMgr = new TransactionMgr();
    private ExpirationQueue m_expirationQueue = null;
    private WatchDogThread m_watchDog = null;
    private AgentQueueProcessor m_queueProc = null;
    private AgentConnection m_adminAgent = null;
    private Connection m_adminConnection = null;
    private ReplicationManager m_replicationManager = null;
    private GSManager m_gsManager = null;
    private final Runnable m_subscriptionExpirer = new Runnable()
    {
        public void run()
        {
            expireSubscriptions();
        }
    };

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

    /**
     * On the way into RECOVERY, or first into WAITING, recovers; a failure
     * stops the start. A broker of a replicated pair becomes active with what
     * its store holds.
     */
    public void stateChanging(int newState) throws Exception
    {
        if (newState == BrokerStatus.WAITING && m_replicationManager == null)
        {
            m_replicationManager = new ReplicationManager();
            recover();
        }
        if (newState == BrokerStatus.RECOVERY)
            recover();
        if (newState == BrokerStatus.ACTIVE && m_queueProc == null)
            becomeActive();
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
                if (Config.REPLICATED)
                    bsm.setStateWaiting(this);
                else
                    bsm.setStateRecovery(this);
                break;
            case BrokerStatus.RECOVERY:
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
     * Opens the message store and the recovery log, registers the durable
     * subscriptions kept, redoes the log into the store, marks what the
     * restores under way at the last stop may have delivered, and drops the
     * expired messages.
     */
    private synchronized void recover() throws IOException, ReflectiveOperationException
    {
        m_tempDir = Config.DATA_DIR == null ? Files.createTempDirectory("broker").toFile() : null;
        File dir = m_tempDir == null ? new File(Config.DATA_DIR) : m_tempDir;
        m_brokerDb = new BrokerDatabase(dir);
        m_msgSaver = new MsgSaver(m_brokerDb);
        m_logManager = new LogManager(dir);
        m_msgRestoreMgr = new MsgRestoreMgr();
        MsgRestorer.initClass(this);
        m_expirationQueue = new ExpirationQueue();
        // first, so that its ids are the same at each start, and below those
        // of the clients and durable subscriptions, here and at the peer
        m_nextId = 1;
        m_gsManager = new GSManager(this);
        startAdminSession();
        for (Iterator<BrokerSubscription> it = m_brokerDb.getDurables().iterator(); it.hasNext(); )
            addDurable(it.next());
        m_brokerDb.dropClients();
        m_logManager.replay(new RecoveryMgr(m_brokerDb));
        m_msgRestoreMgr.recoverRedeliveries(true);
        m_brokerDb.runCleaner();
        checkpointDurables();
        m_nextDeliveryId.set(m_brokerDb.getMaxTracking() + 1);
        m_watchDog = new WatchDogThread();
        m_routingConfig = new RoutingConfiguration(BrokerComponent.getComponentContext());
        m_gsManager.start();
        m_queueProc = null;
        if (!Config.REPLICATED)
            startQueues();
    }

    private void startQueues()
    {
        m_queueProc = new AgentQueueProcessor(this);
        m_queueProc.start();
    }

    /**
     * A broker of a replicated pair becomes active: it goes on from what its
     * store holds, some of it replicated by the active before; what restores
     * under way then may have delivered is marked redelivered.
     */
    private synchronized void becomeActive()
    {
        m_nextDeliveryId.set(Math.max(m_nextDeliveryId.get(), m_brokerDb.getMaxTracking() + 1));
        m_msgRestoreMgr.recoverRedeliveries(false);
        checkpointDurables();
        startQueues();
    }

    /**
     * Connects the admin session, over an in-process pipe, and binds Echo
     * and EndGlobalTransaction to their subjects, and the router manager's
     * handler of routing connections to its own.
     */
    private void startAdminSession() throws IOException
    {
        RemotePipeSocket server = new RemotePipeSocket(null);
        m_adminAgent = new AgentConnection(server, -1);
        m_adminAgent.startListener();
        final RemotePipeSocket client = new RemotePipeSocket(null, server);
        MessageHandler handler = new MessageHandler(null, true, true);
        handler.bind(Config.ECHO_SUBJECT, new Echo(this));
        handler.bind(Config.END_GLOBAL_TRANSACTION_SUBJECT, new EndGlobalTransaction(this));
        if (m_replicationManager != null)
            handler.bind(FailoverConfig.CONVERT_SUBJECT, m_replicationManager.getConnectionMgr());
        m_adminConnection = new Connection("$ADMIN$", null, handler)
        {
            {
                m_socket = client;
            }
        };
        m_adminConnection.connect(null);
        Session session = m_adminConnection.getDefaultSession();
        session.submitJMSSubscription(new Subject(Config.ECHO_SUBJECT), new Label(), null, false, false, 4, false);
        session.submitJMSSubscription(new Subject(Config.END_GLOBAL_TRANSACTION_SUBJECT), new Label(), null, false, false, 4, false);
        if (m_replicationManager != null)
            session.submitJMSSubscription(new Subject(FailoverConfig.CONVERT_SUBJECT), new Label(), null, false, false, 4, false);
        String admin = SessionConfig.getAdminPrefix(m_adminConnection.getEffectiveUid(), m_adminConnection.getApplicationId());
        handler.bind(admin + ".CWADSUpdate", new CWADSMessageHandler(this));
        handler.bind(admin + ".CWADSRequest", m_durableManager);
        handler.bind(admin + ".CWADSReply", m_durableManager);
        handler.bind(admin + ".CWADSMessage", m_durableManager);
        session.submitJMSSubscription(new Subject(admin + ".#"), new Label(), null, false, false, 4, false);
        m_routerManager.start(this, handler, session);
        Interbroker.getInterbroker().start(this, handler, session);
        ContextExchange.start(handler, session);
        m_adminConnection.startDelivery();
    }

    /** The session of the broker's own internal connection. */
    public Session getAdminSession()
    {
        return m_adminConnection.getDefaultSession();
    }

    /** The broker's own internal connection. */
    public Connection getAdminConnection()
    {
        return m_adminConnection;
    }

    public ClusteredQueueManager getClusteredQueueManager()
    {
        return m_clusteredQueueManager;
    }

    /** The client id of this broker, as its neighbors know it (Config.BROKER_UID with the application id Broker). */
    public long getId()
    {
        return AddrUtil.stringToClientId(Config.BROKER_UID, "Broker");
    }

    /** A tracking number that no other message of this broker has. */
    long nextTracking()
    {
        return m_nextDeliveryId.getAndIncrement();
    }

    /** The replication of a broker of a replicated pair, or null. */
    public ReplicationManager getReplicationManager()
    {
        return m_replicationManager;
    }

    /** The collective the broker is a member of, or null. */
    public String getCollective()
    {
        return Interbroker.getInterbroker().getCollective();
    }

    public AgentQueueProcessor getQueueProc()
    {
        return m_queueProc;
    }

    public FlowControlManager getFlowControlManager()
    {
        return m_flowControlManager;
    }

    /** What saves the messages of the queues to the store. */
    public MsgSaver getQueueMsgSaver()
    {
        return m_msgSaver;
    }

    public GSManager getGSManager()
    {
        return m_gsManager;
    }

    public RouterManager getRouterManager()
    {
        return m_routerManager;
    }

    /** The routing connections the settings give. */
    public RoutingConfiguration getRoutingConfig()
    {
        return m_routingConfig;
    }

    /** The routing connection of HTTP type whose URL the http or https URL destination begins with, or null. */
    public RoutingConnectionInfo routingNodeReverseLookup(String destination)
    {
        return m_routingConfig.getHttpRoutingConnection(destination);
    }

    public TransactionMgr getTransactionMgr()
    {
        return m_transactionMgr;
    }

    public WatchDogThread getWatchDogThread()
    {
        return m_watchDog;
    }

    private Durable addDurable(BrokerSubscription bs)
    {
        Durable d = new Durable(bs);
        m_subscriptions.put(bs.getId(), bs);
        m_durables.put(d.getAppid(), d);
        m_contexts.put(bs.getId(), d);
        m_gsManager.localSubscription(bs.getSubject(), true);
        return d;
    }

    public DurableManager getDurableManager()
    {
        return m_durableManager;
    }

    public void setCWADSMsgHandler(CWADSMessageHandler handler)
    {
        m_cwadsMsgHandler = handler;
    }

    /** What applies the durable subscription events of the collective, or null. */
    public CWADSMessageHandler getCWADSMsgHandler()
    {
        return m_cwadsMsgHandler;
    }

    public RemoteRestoreManager getRemoteRestoreManager()
    {
        return m_remoteRestoreManager;
    }

    /** The timers that disconnect durable subscriptions; none runs here. */
    public DisconnectTimerManager getDisconnectTimerManager()
    {
        return m_disconnectTimerManager;
    }

    public void cancelDisconnectTimer(IClientContext cc)
    {
        m_disconnectTimerManager.cancel(cc);
    }

    /** The client or durable subscription id is about to be disconnected. */
    public void prepareDisconnect(long id)
    {
        ClientContext cc = m_contexts.get(id);
        if (cc != null)
            cc.prepareDisconnect(0);
    }

    /** Whether id is the broker's own internal client. */
    public boolean isInternalAppid(long id)
    {
        ClientContext cc = m_contexts.get(id);
        return cc != null && cc.getConnection() == m_adminAgent;
    }

    /**
     * Registers, and locks, the durable subscription id that another broker
     * of the collective told of, without its subscription yet
     * (subscribe(SubscribeEvtForSelector, ...)); one registered is locked.
     */
    public IClientContext registerAndLock(long id, ClientSecurityContext csc, Object unused)
    {
        ClientContext cc;
        synchronized (this)
        {
            cc = m_contexts.get(id);
            if (cc == null)
                m_contexts.put(id, cc = new Durable(id, csc.getAppid(), csc.getUid()));
        }
        cc.lock();
        return cc;
    }

    /**
     * Readies the durable subscription cc, which the caller holds locked, to
     * be taken by the client of another broker.
     *
     * @exception EUserAlreadyConnected if a client holds it: it is unlocked then
     */
    public boolean prepareConnect(IClientContext cc, long rootId) throws InterruptedException
    {
        if (!cc.isConnected())
            return true;
        cc.unlock();
        throw new EUserAlreadyConnected(cc.toString());
    }

    /**
     * The durable subscription cc, which the caller holds locked, is taken
     * by the client of another broker, whose root client is rootId: it stays
     * registered here, without a connection, and is unlocked.
     *
     * @return cc
     */
    public IClientContext preparedConnect(Object agent, ClientSecurityContext csc, IClientContext cc, boolean interbroker,
                                          short version, boolean durable, long rootId) throws InterruptedException
    {
        ((ClientContext) cc).m_disconnecting = false;
        cc.unlock();
        return cc;
    }

    /**
     * Makes, or replaces, the subscription of the durable subscription that
     * evt names, as another broker of the collective told of it.
     *
     * @exception EClientNotRegistered if it is not registered
     */
    public void subscribe(SubscribeEvtForSelector evt, boolean waitForFlush, boolean durable, Object unused)
    {
        synchronized (this)
        {
            if (!(m_contexts.get(evt.getClientID()) instanceof Durable))
                throw new EClientNotRegistered(evt.getClientID());
            Durable d = (Durable) m_contexts.get(evt.getClientID());
            BrokerSubscription bs = new BrokerSubscription(d.getId(), evt.getSubject(), d.getAppid(), false, -1);
            bs.setSelector(evt.getSelector());
            bs.setUid(d.m_durableUid);
            bs.setCreationTime(evt.getCreationTime());
            if (d.m_subscription != null)
            {
                m_subscriptions.remove(d.getId());
                m_expirationQueue.remove(d.m_subscription);
            }
            if (evt.getTTE() > 0)
                expireAt(bs, evt.getTTE());
            d.setSubscription(bs);
            m_subscriptions.put(bs.getId(), bs);
            m_durables.put(d.getAppid(), d);
            m_brokerDb.saveDurable(bs);
            m_logManager.replicate(new SubscribeEvt(bs));
        }
        Interbroker.getInterbroker().subscriptionsChanged();
    }

    /**
     * m, a message that the neighbor the durable subscription cc was active
     * on held for it, goes to cc as if published here; with
     * ENABLE_ACL_CHECK_AT_RESTORE, if its user may receive it now.
     */
    void deliverRestored(ClientContext cc, IMgram m)
    {
        BrokerSubscription bs = cc.getDurableBrokerSubscription();
        if (bs != null && (!Config.ENABLE_ACL_CHECK_AT_RESTORE || mayReceive(bs.getUid(), m.getSubject().getSubjectString())))
            cc.send(m, bs.getId(), m_nextDeliveryId.getAndIncrement(), null);
    }

    /** The client or durable subscription id, or null. */
    ClientContext findContext(long id)
    {
        return m_contexts.get(id);
    }

    /** The client or durable subscription id, locked (IClientContext.lock), or null if there is none. */
    public IClientContext lockContext(long id)
    {
        ClientContext cc = m_contexts.get(id);
        if (cc != null)
            cc.lock();
        return cc;
    }

    /** The durable subscriptions' contexts. */
    synchronized ArrayList<ClientContext> getDurableContexts()
    {
        return new ArrayList<ClientContext>(m_durables.values());
    }

    /**
     * The durable subscriptions of user (a '.' in a user's name stands as
     * '$'), as management lists them, with the count and size of their
     * messages.
     */
    public synchronized ArrayList getDurableSubscriptions(String user)
    {
        ArrayList<IDurableSubscriptionData> list = new ArrayList<IDurableSubscriptionData>();
        for (Iterator<Durable> it = m_durables.values().iterator(); it.hasNext(); )
        {
            Durable d = it.next();
            if (!d.m_subscription.getUid().replace('.', '$').equals(user))
                continue;
            String appid = d.getAppid();
            long[] countAndSize = d.m_tracker.getMessageCountAndSize();
            list.add(RuntimeDataFactory.createDurableSubscriptionData(d.m_subscription.getUid(), DurableSubscriptionUtil.getJMSClientID(appid),
                                                                      DurableSubscriptionUtil.getSubscriptionName(appid),
                                                                      DurableSubscriptionUtil.isConnectionConsumer(appid),
                                                                      d.m_subscription.getSubject(), countAndSize[0], countAndSize[1]));
        }
        return list;
    }

    /** Deletes the durable subscriptions of user listed (IDurableSubscriptionData), with what waits for them. */
    public void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions)
    {
        for (int i = 0; i < durableSubscriptions.size(); i++)
        {
            IDurableSubscriptionData dsd = (IDurableSubscriptionData) durableSubscriptions.get(i);
            String appid = SessionConfig.createDurableAppid(dsd.getClientID(), dsd.getSubscriptionName(), dsd.isConnectionConsumer());
            for (Iterator<ClientContext> it = getDurableContexts().iterator(); it.hasNext(); )
            {
                Durable d = (Durable) it.next();
                if (d.getAppid().equals(appid) && d.m_subscription.getUid().replace('.', '$').equals(user))
                    unsubscribe(d.getId());
            }
        }
    }

    /** The users (a '.' in a name as '$') with durable subscriptions, those whose name starts with prefix, if it is not null. */
    public synchronized ArrayList getUsersWithDurableSubscriptions(String prefix)
    {
        ArrayList<String> users = new ArrayList<String>();
        for (Iterator<Durable> it = m_durables.values().iterator(); it.hasNext(); )
        {
            String user = it.next().m_subscription.getUid().replace('.', '$');
            if ((prefix == null || user.startsWith(prefix)) && !users.contains(user))
                users.add(user);
        }
        return users;
    }

    /**
     * A checkpoint of the durable subscriptions, as the log starts anew:
     * their counters taken from what the store holds for them, logged
     * (DurableStatsEvent) with when they lost their clients
     * (DurableDisconnectEvt) and their previous and restoring brokers
     * (DurableSMOUpdateEvt).
     */
    private void checkpointDurables()
    {
        DurableStatsEvent stats = new DurableStatsEvent();
        ArrayList<LogEvent> evts = new ArrayList<LogEvent>();
        for (Iterator<Durable> it = m_durables.values().iterator(); it.hasNext(); )
        {
            Durable d = it.next();
            long count = 0;
            long size = 0;
            for (Iterator msgs = m_brokerDb.getMsgs(d.getId()).iterator(); msgs.hasNext(); count++)
                size += ((IDbUndelData) msgs.next()).getMessageSize();
            d.m_tracker.reset();
            d.m_tracker.recover(count, size);
            stats.addStat(d.getId(), count, size);
            if (d.m_disconnectTime > 0)
                evts.add(new DurableDisconnectEvt(d.getId(), d.m_disconnectTime, false));
            if (d.m_previousBrokerId >= 0 || d.m_restoringBrokerId >= 0)
                evts.add(new DurableSMOUpdateEvt(d.getId(), d.m_previousBrokerId, d.m_restoringBrokerId));
        }
        m_logManager.addEvent(stats, false);
        for (int i = 0; i < evts.size(); i++)
            m_logManager.addEvent(evts.get(i), i == evts.size() - 1);
    }

    /** The log's stats of the durable subscriptions (DurableStatsEvent.DurableStat) as a checkpoint took them. */
    synchronized void redoDurableStats(ArrayList stats)
    {
        for (int i = 0; i < stats.size(); i++)
        {
            DurableStatsEvent.DurableStat stat = (DurableStatsEvent.DurableStat) stats.get(i);
            ClientContext cc = m_contexts.get(stat.m_clientId);
            if (cc instanceof Durable)
            {
                ((Durable) cc).m_tracker.reset();
                ((Durable) cc).m_tracker.recover(stat.m_count, stat.m_size);
            }
        }
    }

    /** The durable subscription id lost its client at disconnectTime. */
    synchronized void redoDurableDisconnect(long id, long disconnectTime)
    {
        if (m_contexts.get(id) instanceof Durable)
            m_contexts.get(id).m_disconnectTime = disconnectTime;
    }

    /** The previous and restoring brokers of the durable subscription id changed. */
    synchronized void redoDurableSMOUpdate(long id, long previousBrokerId, long restoringBrokerId)
    {
        ClientContext cc = m_contexts.get(id);
        if (!(cc instanceof Durable))
            return;
        synchronized (cc)
        {
            cc.m_previousBrokerId = previousBrokerId;
            cc.m_restoringBrokerId = restoringBrokerId;
        }
    }

    public LogManager getLogManager()
    {
        return m_logManager;
    }

    public BrokerDatabase getBrokerDatabase()
    {
        return m_brokerDb;
    }

    public MsgSaver getMsgSaver()
    {
        return m_msgSaver;
    }

    public MsgRestoreMgr getMsgRestoreMgr()
    {
        return m_msgRestoreMgr;
    }

    public StatsManager getStatsManager()
    {
        return m_statsManager;
    }

    public InitRestoreFlowController getInitRestoreFC()
    {
        return m_initRestoreFC;
    }

    public DeleteSubscriptionManager getDeleteSubscriptionManager()
    {
        return m_deleteSubscriptionManager;
    }

    /**
     * Registers a client connected through agent on channel. A top-level
     * client connects as the user its credentials prove; a child as its
     * parent's user.
     *
     * @param parentId the client the connection is a child of, or -1
     * @param standbyBrokerConnectAllowed whether the client may connect while
     *        the broker, one of a replicated pair, is not active
     * @return the client's id
     * @exception EClientNotRegistered if the parent is not connected
     * @exception EBrokerNotInActiveState if the broker is one of a replicated
     *            pair, not active, and the client may not connect to it so
     * @exception EAnonymousConnectionDisallowed if security is on and no user is given
     * @exception EInauthenticClient if security is on and the credentials prove no user
     */
    public synchronized long connect(AgentConnection agent, int channel, String appId, Credentials credentials, long parentId,
                                     boolean standbyBrokerConnectAllowed)
    {
        if (agent != m_adminAgent && m_replicationManager != null && !standbyBrokerConnectAllowed
            && !BrokerStateManager.getBrokerStateManager().isActive())
            throw new EBrokerNotInActiveState();
        Client parent = parentId >= 0 ? client(parentId) : null;
        String user = parent != null ? parent.m_uid : agent == m_adminAgent ? "$ADMIN$"
            : agent.isUserAuthenticated() ? credentials.getUsername() : authenticate(credentials);
        long id = m_nextId++;
        Client client = new Client(id, agent, channel, appId, user, parent == null ? id : parent.m_rootId, false);
        m_contexts.put(id, client);
        agent.getAgentSender().addContext(client);
        if (m_replicationManager != null && agent != m_adminAgent && !standbyBrokerConnectAllowed && parent == null)
            m_replicationManager.clientConnected();
        return id;
    }

    /**
     * Registers a broker connected through agent, on its channel 0, under
     * clientId: the peer of a replicated pair, or a neighbor of the
     * collective, whose user is its name and application id Broker. One
     * registered under that id before goes.
     *
     * @param interbroker whether it is a broker of the collective
     */
    public synchronized void connect(long clientId, AgentConnection agent, boolean interbroker) throws InterruptedException
    {
        if (m_contexts.get(clientId) instanceof Client)
            disconnect(clientId, true);
        String neighbor = interbroker ? Interbroker.getInterbroker().getNeighborName(clientId) : null;
        Client client = neighbor != null ? new Client(clientId, agent, 0, "Broker", neighbor, clientId, true)
                                         : new Client(clientId, agent, 0, Config.BROKER_NAME, Config.BROKER_NAME, clientId, interbroker);
        m_contexts.put(clientId, client);
        List<IMgram> backlog = m_neighborBacklog.remove(clientId);
        if (backlog != null)
            client.requeue(backlog);
        agent.addClient(0, clientId);
        agent.getAgentSender().addContext(client);
    }

    /** The broker clientId, connected (connect), goes on on channel: nothing more is set up for it here. */
    public void postConnect(long clientId, int channel)
    {
    }

    /**
     * Registers a client of the active broker as the dynamic sync copies it
     * to this standby, without a connection.
     */
    public synchronized void redoConnect(long clientId, ClientSecurityContext csc, boolean interbroker, long lastConnectedTime)
    {
        Client client = new Client(clientId, null, -1, csc.getAppid(), csc.getUid(), clientId, interbroker);
        client.m_connectTime = lastConnectedTime;
        m_contexts.put(clientId, client);
        m_nextId = Math.max(m_nextId, clientId + 1);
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


    /** Removes the client clientId if it is connected through connection: not one that connected again since. */
    public void disconnect(long clientId, boolean dropped, boolean notify, AgentConnection connection)
    {
        ClientContext cc = m_contexts.get(clientId);
        if (cc instanceof Client && ((Client) cc).m_agent == connection)
            disconnect(clientId, dropped);
    }

    /**
     * Removes a client. Its subscriptions end, except the durable ones, which
     * keep what was delivered and not acknowledged for their next client. A
     * client connected under a durable subscription's own app id (as the
     * MQTT front end's consumers are) that disconnects, not dropped, while
     * the broker is not stopping, ends that subscription too. Given a durable
     * subscription's id, it drops the client that holds it here, or else
     * takes it as left on the broker that held it.
     */
    public void disconnect(long clientId, boolean dropped)
    {
        ArrayList<ClientContext> ended = new ArrayList<ClientContext>();
        if (m_contexts.get(clientId) instanceof Durable)
        {
            Durable d = (Durable) m_contexts.get(clientId);
            Client holder = d.m_holder;
            if (d.isHeldHere())
            {
                d.m_disconnecting = true;
                d.activeHere(false);
                holder.getConnection().dropClient();
            }
            else
                d.remoteDisconnected();
            return;
        }
        synchronized (this)
        {
            if (!(m_contexts.get(clientId) instanceof Client))
                return;
            Client client = (Client) m_contexts.remove(clientId);
            boolean endDurables = !dropped && !SessionConfig.BROKER_EXITING && client.getAppid().startsWith("$DURABLE$");
            for (Iterator<BrokerSubscription> it = m_subscriptions.values().iterator(); it.hasNext(); )
            {
                BrokerSubscription bs = it.next();
                if (bs.getOwnerId() != clientId)
                    continue;
                bs.setOwnerId(-1);
                if (bs.getDurableName() == null)
                {
                    it.remove();
                    m_gsManager.localSubscription(bs.getSubject(), false);
                }
                else if (endDurables)
                {
                    it.remove();
                    ended.add(removeDurable(bs));
                    if (m_cwadsMsgHandler != null)
                        sendCWADUnsubscribe(ended.get(ended.size() - 1), bs);
                }
                else
                    m_durables.get(Durable.appid(bs.getDurableName())).detach(dropped);
            }
            client.getConnection().getAgentSender().removeContext(client);
            if (dropped && Interbroker.getInterbroker().getNeighborName(clientId) != null)
                m_neighborBacklog.put(clientId, client.takeGuaranteed());
            ended.add(client);
        }
        if (m_queueProc != null)
            m_queueProc.clientDisconnected(clientId);
        for (int i = 0; i < ended.size(); i++)
            ended.get(i).close(true);
        Interbroker.getInterbroker().subscriptionsChanged();
    }

    /**
     * Starts or stops the delivery to a client. On stop, what was delivered
     * and not acknowledged is put back to be delivered again.
     */
    public synchronized void setDeliveryStarted(long clientId, boolean started)
    {
        Client client = client(clientId);
        client.m_started = started;
        if (!started)
            client.requeueUnacked();
        client.wake();
        for (Iterator<Durable> it = m_durables.values().iterator(); it.hasNext(); )
        {
            Durable d = it.next();
            if (d.m_holder == client)
                d.deliveryStarted(started);
        }
    }

    /**
     * Subscribes a client to subject, for the messages that selector selects.
     * A durable subscription of the same name that no client holds is taken
     * over, and what is stored for it restored, if it is on the same subject
     * with the same selector, or replaced if not.
     *
     * @param durableName the name of a durable subscription, or null
     * @param expiration the time (ms since the epoch) a new subscription ends, 0 for never
     * @param selector its message selector, "" for none
     * @return the subscription's id
     * @exception EGeneralException if the selector is malformed
     */
    public synchronized long subscribe(long clientId, String subject, String durableName, boolean noLocal, long expiration, String selector)
    {
        Client client = client(clientId);
        checkPermission(client, subject, IPermission.SubscribePermission, "SUBSCRIBE_DENIED");
        String uid = client.m_uid == null ? "" : client.m_uid;
        long id = durableName == null ? m_nextId++ : AddrUtil.stringToClientId(uid, Durable.appid(durableName));
        BrokerSubscription bs = new BrokerSubscription(id, subject, durableName, noLocal, clientId);
        bs.setSelector(selector);
        if (durableName != null)
        {
            Durable old = m_durables.get(Durable.appid(durableName));
            if (old != null && old.m_holder != null)
                throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("DURABLE_IN_USE"), new Object[] {durableName}));
            if (old != null && old.m_subscription.getSubject().equals(subject) && old.m_subscription.getSelectorString().equals(selector))
            {
                old.m_subscription.setOwnerId(clientId);
                old.attach(client);
                return old.getId();
            }
            if (old != null)
                unsubscribe(old.getId());
        }
        bs.setUid(uid);
        if (expiration > 0)
            expireAt(bs, expiration);
        if (durableName == null)
        {
            m_subscriptions.put(bs.getId(), bs);
            client.getSubscriptions().put(new Subject(subject), bs.getId());
            m_gsManager.localSubscription(subject, true);
        }
        else
        {
            m_brokerDb.saveDurable(bs);
            m_logManager.replicate(new SubscribeEvt(bs));
            addDurable(bs).attach(client);
        }
        Interbroker.getInterbroker().subscriptionsChanged();
        return bs.getId();
    }

    /**
     * Ends a subscription; a durable one is deleted with what waits for it.
     */
    public void unsubscribe(long subscriptionId)
    {
        unsubscribe(subscriptionId, true);
    }

    /** Tells the other brokers of the collective, after the events of the durable subscription the watch dog holds. */
    private void sendCWADUnsubscribe(final ClientContext durable, final BrokerSubscription bs)
    {
        final CWADSMessageHandler handler = m_cwadsMsgHandler;
        m_watchDog.addRelativeTimer(() -> handler.sendCWADUnsubscribe(durable, bs), 0);
    }

    /** @param propagate whether the other brokers of the collective are told (CWADSMessageHandler) */
    private void unsubscribe(long subscriptionId, boolean propagate)
    {
        Durable ended;
        synchronized (this)
        {
            BrokerSubscription bs = m_subscriptions.remove(subscriptionId);
            if (bs == null)
                return;
            m_expirationQueue.remove(bs);
            ClientContext owner = m_contexts.get(bs.getOwnerId());
            if (bs.getDurableName() == null)
            {
                if (owner != null)
                    owner.getSubscriptions().values().remove(subscriptionId);
                if (owner instanceof Client)
                    m_gsManager.localSubscription(bs.getSubject(), false);
                Interbroker.getInterbroker().subscriptionsChanged();
                return;
            }
            ended = removeDurable(bs);
            if (propagate && m_cwadsMsgHandler != null)
                sendCWADUnsubscribe(ended, bs);
        }
        ended.close(false);
        Interbroker.getInterbroker().subscriptionsChanged();
    }

    /** The subjects that the broker's own clients subscribe to, but those of the broker ($). */
    public synchronized String[] getLocalSubjects()
    {
        TreeSet<String> subjects = new TreeSet<String>();
        for (Iterator<BrokerSubscription> it = m_subscriptions.values().iterator(); it.hasNext(); )
        {
            BrokerSubscription bs = it.next();
            ClientContext owner = m_contexts.get(bs.getOwnerId());
            if (!bs.getSubject().startsWith("$") && !(owner instanceof Client && ((Client) owner).m_interbroker))
                subjects.add(bs.getSubject());
        }
        return subjects.toArray(new String[0]);
    }

    /**
     * Registers the client context of a broker of the node whose global
     * subscriptions this broker holds, under id, unless it is there.
     */
    public synchronized void connectRemoteBroker(long id, String node)
    {
        if (!m_contexts.containsKey(id))
            m_contexts.put(id, new RemoteBrokerClientContext(id, node));
    }

    /**
     * Subscribes a remote broker's client context to the subject of evt, as
     * a global subscribe asks, unless it is subscribed.
     *
     * @exception EClientNotRegistered if there is no such context
     * @exception EOldVirtualClockException if a later request on the subscription was applied
     */
    public synchronized void subscribeAndWaitForFlush(GSSubscribeEvt evt, boolean b1, boolean b2, Object o) throws InterruptedException
    {
        ClientContext cc = remoteBroker(evt.getClientID());
        String subject = evt.getSubject().getSubjectString();
        m_gsManager.applyClock(cc.getId(), subject, evt.getVirtualClock());
        if (subscriptionOf(cc, subject) != null)
            return;
        BrokerSubscription bs = new BrokerSubscription(m_nextId++, subject, null, false, cc.getId());
        m_subscriptions.put(bs.getId(), bs);
        cc.getSubscriptions().put(evt.getSubject(), bs.getId());
    }

    /**
     * Ends the subscription of a remote broker's client context to the
     * subject of evt, as a global unsubscribe asks; or the durable
     * subscription evt names, whose end another broker of the collective told
     * of (with its CWADS propagation suppressed, the other brokers are not
     * told).
     *
     * @exception EClientNotRegistered if there is no such context
     * @exception EOldVirtualClockException if a later request on the subscription was applied
     */
    public void unsubscribe(UnsubscribeEvt evt)
    {
        if (m_contexts.get(evt.getClientID()) instanceof Durable)
        {
            unsubscribe(evt.getClientID(), !evt.isSuppressCWADSPropagation());
            return;
        }
        Long id;
        synchronized (this)
        {
            ClientContext cc = remoteBroker(evt.getClientID());
            String subject = evt.getSubject().getSubjectString();
            m_gsManager.applyClock(cc.getId(), subject, evt.getVirtualClock());
            id = subscriptionOf(cc, subject);
        }
        if (id != null)
            unsubscribe(id);
    }

    private ClientContext remoteBroker(long id)
    {
        if (!(m_contexts.get(id) instanceof RemoteBrokerClientContext))
            throw new EClientNotRegistered(id);
        return m_contexts.get(id);
    }

    /** The id of the subscription of cc to subject, or null. */
    private static Long subscriptionOf(ClientContext cc, String subject)
    {
        for (Iterator it = cc.getSubscriptions().entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = (Map.Entry) it.next();
            if (((ISubject) e.getKey()).getSubjectString().equals(subject))
                return (Long) e.getValue();
        }
        return null;
    }

    /** Ends the subscriptions whose time came. */
    private void expireSubscriptions()
    {
        ArrayList<Long> expired = new ArrayList<Long>();
        synchronized (this)
        {
            long soonest;
            while ((soonest = m_expirationQueue.getSoonestTime()) >= 0 && soonest <= System.currentTimeMillis())
                expired.add(((BrokerSubscription) m_expirationQueue.extractSoonest()).getId());
        }
        for (int i = 0; i < expired.size(); i++)
            unsubscribe(expired.get(i));
    }

    private Durable removeDurable(BrokerSubscription bs)
    {
        Durable d = m_durables.remove(Durable.appid(bs.getDurableName()));
        m_contexts.remove(d.getId());
        if (d.m_holder != null)
            d.detach(false);
        m_brokerDb.deleteDurable(d.getId());
        m_gsManager.localSubscription(bs.getSubject(), false);
        m_logManager.replicate(new UnsubscribeEvt(d.getId()));
        return d;
    }

    /**
     * Makes the durable subscription bs, from the active broker of a
     * replicated pair or from the recovery log, if it is not there.
     */
    synchronized void redoSubscribe(BrokerSubscription bs)
    {
        Durable old = m_durables.get(Durable.appid(bs.getDurableName()));
        if (old != null && old.getId() == bs.getId())
            return;
        if (old != null)
            unsubscribe(old.getId());
        m_brokerDb.saveDurable(bs);
        addDurable(bs);
    }

    /** The durable subscriptions, as the active sends them to the standby (SubscribeEvts). */
    public synchronized ArrayList getSubscriptionsToSync()
    {
        ArrayList<SubscribeEvt> evts = new ArrayList<SubscribeEvt>();
        for (Iterator<Durable> it = m_durables.values().iterator(); it.hasNext(); )
            evts.add(new SubscribeEvt(it.next().m_subscription));
        return evts;
    }

    /** Sends what the store keeps to the standby, each message as it was stored. */
    public void replicateStoredMsgs()
    {
        m_brokerDb.replicateAll(m_logManager);
    }

    /**
     * The clients, as the active sends them to the standby: those of other
     * brokers and the broker's own aside.
     */
    public synchronized ArrayList getClientContextsToSync()
    {
        ArrayList<ClientContextDescriptor> ccds = new ArrayList<ClientContextDescriptor>();
        for (Iterator<ClientContext> it = m_contexts.values().iterator(); it.hasNext(); )
        {
            ClientContext cc = it.next();
            if (!(cc instanceof Client) || cc.getConnection() == m_adminAgent || cc.getConnection() instanceof ReplicationChannel)
                continue;
            Client c = (Client) cc;
            ccds.add(new ClientContextDescriptor(c.getId(), new ClientSecurityContext(c.m_uid, c.getAppid()), c.m_interbroker, c.m_connectTime));
        }
        return ccds;
    }

    /**
     * Forgets, as a standby's sync begins, what the active's replaces: the
     * durable subscriptions, what the store keeps, and the clients without a
     * connection; the queues of one that was active stop, till it is again.
     */
    public void resetForSync()
    {
        if (m_queueProc != null)
            m_queueProc.stop();
        m_queueProc = null;
        ArrayList<ClientContext> ended = new ArrayList<ClientContext>();
        synchronized (this)
        {
            for (Iterator<ClientContext> it = m_contexts.values().iterator(); it.hasNext(); )
            {
                ClientContext cc = it.next();
                if (cc.isDurable() || cc.getConnection() == null)
                {
                    it.remove();
                    m_subscriptions.remove(cc.getId());
                    ended.add(cc);
                }
            }
            m_durables.clear();
            m_brokerDb.clear();
        }
        for (int i = 0; i < ended.size(); i++)
            ended.get(i).close(false);
    }

    /**
     * Routes a message of the client clientId (route); with SET_JMSXUSERID,
     * one of a client, not a neighbor's, carries its user as JMSXUserID.
     *
     * @exception EPermissionConflict if security is on and the publisher may
     *            not publish on the subject, or not guaranteed messages
     */
    public void publish(long clientId, IMgram m)
    {
        Client publisher;
        synchronized (this)
        {
            publisher = client(clientId);
            m.getBrokerHandle().setSenderID(clientId);
            if (SessionConfig.getDirectedClientId(m.getSubject().getSubjectString()) < 0)
                checkPermission(publisher, m.getSubject().getSubjectString(),
                                IPermission.PublishPermission | (m.isGuarenteed() ? IPermission.GuaranteedPermission : 0), "PUBLISH_DENIED");
            if (Config.SET_JMSXUSERID && !publisher.m_interbroker)
                m.getSidebandData().getProperties().put("JMSXUserID", publisher.m_uid);
        }
        route(m, publisher);
    }

    /**
     * Routes a message to the client its directed subject names, a reply at
     * once, whether the client's delivery is started or not, as its requester
     * waits for it; a guaranteed one whose JMSDeliveryTime is ahead to the
     * delayed delivery queue; one to $Q.name to the queue name, or the
     * routing queue for node::name of another node, where the flow control manager holds its
     * publisher while the queue is full; any other to each
     * subscription whose subject matches its subject, but not to the
     * publisher's own noLocal subscriptions, and only where its selector
     * selects it and its user may receive it (mayReceive).
     *
     * @param publisher null for the broker, as it sends a delayed message on
     * @exception EGeneralException if there is no queue name
     */
    void route(IMgram m, Client publisher)
    {
        String subject = m.getSubject().getSubjectString();
        PublishLimiter limiter = publisher == null ? null : publisher.getPublishLimiter();
        long target = SessionConfig.getDirectedClientId(subject);
        Object deliveryTime = m.hasSidebandData() ? m.getSidebandDataReadOnly().getProperty("JMSDeliveryTime") : null;
        if (target >= 0)
        {
            ClientContext cc = m_contexts.get(target);
            AgentConnection connection = cc == null ? null : cc.getConnection();
            if (cc instanceof Client && m.isReply() && connection != null)
                connection.getAgentSender().send(MgramFactory.getMgramFactory().buildDelivery(m, cc.getChannel(), 0,
                                                                                            m_nextDeliveryId.getAndIncrement(), false));
            else if (cc instanceof Client)
                cc.send(m, 0, m_nextDeliveryId.getAndIncrement(), limiter);
        }
        else if (m.isGuarenteed() && deliveryTime instanceof Long && (Long) deliveryTime > System.currentTimeMillis())
        {
            IAgentQueue q = m_queueProc.getDelayedDeliveryQueue();
            IMgram qm = MgramFactory.getMgramFactory().buildQueueMessage(m, q.getQueueName(), m_nextDeliveryId.getAndIncrement());
            m_flowControlManager.send(q, qm, null);
        }
        else if (subject.startsWith("$Q."))
        {
            String name = subject.substring(3);
            if (name.startsWith(Config.ROUTING_NODE_NAME + "::"))
                name = name.substring(Config.ROUTING_NODE_NAME.length() + 2);
            IAgentQueue q = name.contains("::") ? m_queueProc.getRoutingQueue() : m_queueProc.getQueue(name);
            if (q == null)
                throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("UNKNOWN_QUEUE"), new Object[] {name}));
            IMgram qm = MgramFactory.getMgramFactory().buildQueueMessage(m, name, m_nextDeliveryId.getAndIncrement());
            m_flowControlManager.send(q, qm, limiter);
        }
        else
        {
            synchronized (this)
            {
                for (Iterator<BrokerSubscription> it = m_subscriptions.values().iterator(); it.hasNext(); )
                {
                    BrokerSubscription bs = it.next();
                    if (!Subject.matches(bs.getSubject(), subject) || !bs.selects(m))
                        continue;
                    ClientContext owner = m_contexts.get(bs.getOwnerId());
                    if ((bs.getDurableName() != null || isUserClient(owner)) && !mayReceive(bs.getUid(), subject))
                        continue;
                    if (bs.isNoLocal() && publisher != null && owner instanceof Client && ((Client) owner).m_rootId == publisher.m_rootId)
                        continue;
                    if (publisher != null && publisher.m_interbroker && owner instanceof Client && ((Client) owner).m_interbroker)
                        continue;
                    ClientContext cc = bs.getDurableName() == null ? owner : m_durables.get(Durable.appid(bs.getDurableName()));
                    if (cc instanceof Durable && !((Durable) cc).isOwnedHere())
                        continue;
                    if (cc != null)
                        cc.send(m, bs.getId(), m_nextDeliveryId.getAndIncrement(), limiter);
                }
            }
        }
    }

    /**
     * Opens the receiver, or browser, of the client clientId on the queue
     * queueName; the client gets the notices of its queues
     * (QueueUtil.getQueueClientSubject) from then on.
     *
     * @exception EPermissionConflict if security is on and the client may
     *            not subscribe to the queue
     */
    public void openQueueReceiver(long clientId, String queueName, String selector, boolean browser)
    {
        synchronized (this)
        {
            Client client = client(clientId);
            checkPermission(client, QueueUtil.queueNameToSecSubject(queueName), IPermission.SubscribePermission, "SUBSCRIBE_DENIED");
            if (!client.m_queueNotices)
            {
                String notices = QueueUtil.getQueueClientSubject(client.m_uid, client.getAppid(), "*");
                BrokerSubscription bs = new BrokerSubscription(m_nextId++, notices, null, false, clientId);
                m_subscriptions.put(bs.getId(), bs);
                client.getSubscriptions().put(new Subject(bs.getSubject()), bs.getId());
                client.m_queueNotices = true;
            }
        }
        m_queueProc.openReceiver(clientId, queueName, selector, browser);
    }

    /**
     * The client clientId acknowledged the delivery of a queue message with
     * ack.
     */
    public void acknowledgeQueueMsg(long clientId, IMgram ack)
    {
        ack.getBrokerHandle().setSenderID(clientId);
        ClientContext cc = m_contexts.get(clientId);
        if (cc != null)
            cc.acknowledge(ack.getDeliveryId());
        m_queueProc.acknowledge(clientId, ack);
    }

    /**
     * The client acknowledged the delivery deliveryId of the subscription
     * subscriptionId.
     */
    public void acknowledge(long subscriptionId, long deliveryId)
    {
        ClientContext cc;
        synchronized (this)
        {
            BrokerSubscription bs = m_subscriptions.get(subscriptionId);
            if (bs == null)
                return;
            cc = m_contexts.get(bs.getDurableName() == null ? bs.getOwnerId() : bs.getId());
        }
        if (cc != null)
            cc.acknowledge(deliveryId);
    }

    /** The subscription bs ends at tte (ms since the epoch). */
    private void expireAt(BrokerSubscription bs, long tte)
    {
        bs.setTTE(tte);
        m_expirationQueue.insert(bs);
        m_watchDog.addRelativeTimer(m_subscriptionExpirer, tte - System.currentTimeMillis());
    }

    /** The neighbor clientId acknowledged the delivery deliveryId, sent before its subscription was made anew. */
    public void acknowledgeNeighbor(long clientId, long deliveryId)
    {
        ClientContext cc = m_contexts.get(clientId);
        if (cc != null)
            cc.acknowledge(deliveryId);
    }

    /**
     * Whether a client may subscribe to subject: any client may without
     * security; with it, if its user holds the Subscribe permission there.
     */
    public synchronized boolean isSubscribeAllowed(long clientId, String subject)
    {
        return isPermitted(client(clientId), subject, IPermission.SubscribePermission);
    }

    private boolean isPermitted(Client client, String subject, int permission)
    {
        return !Config.ENABLE_SECURITY || client.m_agent == m_adminAgent
            || m_securityBean.checkPermission(client.m_uid, subject, permission);
    }

    /**
     * Whether a message on subject may be delivered to the user uid: any
     * may without security, and the broker's own subjects ($) go to
     * anyone; with it, if he holds the Subscribe permission on subject.
     */
    boolean mayReceive(String uid, String subject)
    {
        return !Config.ENABLE_SECURITY || subject.startsWith("$")
            || m_securityBean.checkPermission(uid, subject, IPermission.SubscribePermission);
    }

    /**
     * @param denied the key of the text of the exception
     * @exception EPermissionConflict if the client may not
     */
    private void checkPermission(Client client, String subject, int permission, String denied)
    {
        if (!isPermitted(client, subject, permission))
            throw new EPermissionConflict(prMessageFormat.format(prAccessor.getString(denied), new Object[] {client.m_uid, subject}));
    }


    /**
     * The counts of the broker's load balancing context: the top-level
     * connections of its clients and their sessions (child connections),
     * the non-durable and the held durable subscriptions to topics, and the
     * queue receivers and browsers.
     */
    public int[] getLoadCounts()
    {
        int[] counts = new int[6];
        synchronized (this)
        {
            for (ClientContext cc : m_contexts.values())
            {
                if (isUserClient(cc))
                    counts[cc.getId() == ((Client) cc).m_rootId ? 0 : 1]++;
            }
            for (BrokerSubscription bs : m_subscriptions.values())
            {
                if (isUserClient(m_contexts.get(bs.getOwnerId())) && !bs.getSubject().startsWith("$"))
                    counts[bs.getDurableName() == null ? 2 : 3]++;
            }
        }
        if (m_queueProc != null)
            System.arraycopy(m_queueProc.getReceiverCounts(), 0, counts, 4, 2);
        return counts;
    }

    /** Whether cc is a client connected here, not the broker's own nor a neighbor broker. */
    private boolean isUserClient(ClientContext cc)
    {
        return cc instanceof Client && ((Client) cc).m_agent != null && ((Client) cc).m_agent != m_adminAgent && !((Client) cc).m_interbroker;
    }

    /**
     * Forgets every client and subscription as the broker stops, and closes
     * the recovery log; the store keeps the durable subscriptions, but for a
     * temporary one, which goes.
     */
    public void clear()
    {
        if (m_replicationManager != null)
        {
            m_replicationManager.shutdown();
            m_replicationManager = null;
        }
        if (m_adminConnection != null)
        {
            m_adminConnection.disconnect(true);
            m_adminAgent.close();
            m_adminConnection = null;
        }
        if (m_queueProc != null)
            m_queueProc.stop();
        m_routerManager.shutdown();
        if (m_watchDog != null)
            m_watchDog.cancel();
        ArrayList<ClientContext> contexts;
        synchronized (this)
        {
            contexts = new ArrayList<ClientContext>(m_contexts.values());
            m_contexts.clear();
            m_subscriptions.clear();
            m_durables.clear();
        }
        for (int i = 0; i < contexts.size(); i++)
            contexts.get(i).close(false);
        if (m_logManager != null)
            m_logManager.close(true);
        if (m_tempDir != null)
        {
            try (Stream<Path> files = Files.walk(m_tempDir.toPath()))
            {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
            catch (IOException e)
            {
                // left behind
            }
        }
    }

    /**
     * The client or durable subscription clientId.
     *
     * @exception EClientNotRegistered if there is none
     */
    public IClientContext getClient(long clientId)
    {
        ClientContext cc = m_contexts.get(clientId);
        if (cc == null)
            throw new EClientNotRegistered(clientId);
        return cc;
    }

    private Client client(long clientId)
    {
        if (!(m_contexts.get(clientId) instanceof Client))
            throw new EClientNotRegistered(clientId);
        return (Client) m_contexts.get(clientId);
    }

    /**
     * A connected client: its connection and channel, the client at the root
     * of the connections it is a child of, and whether its delivery is
     * started; on a standby, one of the active's, without a connection.
     */
    private static final class Client extends ClientContext
    {
        final AgentConnection m_agent;
        final int m_channel;
        final String m_uid;
        final long m_rootId;
        final PublishLimiter m_publishLimiter;
        final boolean m_interbroker;
        long m_connectTime = System.currentTimeMillis();
        volatile boolean m_started = false;
        boolean m_queueNotices = false;

        /**
         * @param agent its connection, or null for one the dynamic sync copied
         * @param interbroker whether it is a broker of the collective
         */
        Client(long id, AgentConnection agent, int channel, String appId, String uid, long rootId, boolean interbroker)
        {
            super(id, appId);
            m_agent = agent;
            m_channel = channel;
            m_uid = uid;
            m_rootId = rootId;
            m_interbroker = interbroker;
            m_publishLimiter = agent == null ? null : new PublishLimiter(agent.getAgentSender());
        }

        public AgentConnection getConnection()
        {
            return m_agent;
        }

        public int getChannel()
        {
            return m_channel;
        }

        public long getRootId()
        {
            return m_rootId;
        }

        public boolean isInterbroker()
        {
            return m_interbroker;
        }

        boolean isDeliveryStarted()
        {
            return m_started;
        }

        public String getUid()
        {
            return m_uid;
        }

        public boolean isDurable()
        {
            return false;
        }

        public PublishLimiter getPublishLimiter()
        {
            return m_publishLimiter;
        }
    }

    /**
     * A durable subscription as a client context, registered under the
     * subscription's id whether or not a client holds it. It delivers over
     * the connection of the client that holds it, on that client's channel,
     * while that client's delivery is started.
     */
    private static final class Durable extends ClientContext
    {
        volatile BrokerSubscription m_subscription = null;
        final String m_durableUid;
        final DurableCCTracker m_tracker = new DurableCCTracker(this);
        volatile Client m_holder = null;
        // whether its holder's delivery is started (deliveryStarted)
        private boolean m_delivering = false;

        Durable(BrokerSubscription bs)
        {
            this(bs.getId(), appid(bs.getDurableName()), bs.getUid());
            setSubscription(bs);
        }

        /** One another broker of the collective told of, without its subscription yet. */
        Durable(long id, String appid, String uid)
        {
            super(id, appid);
            m_durableUid = uid;
        }

        /** The app id of the durable subscription durableName: the name itself if it is one. */
        static String appid(String durableName)
        {
            return durableName.startsWith("$DURABLE$") ? durableName : SessionConfig.createDurableAppid(durableName, durableName, false);
        }

        DurableCCTracker getTracker()
        {
            return m_tracker;
        }

        /**
         * holder takes the subscription; what is stored for it is restored.
         */
        void attach(Client holder)
        {
            synchronized (this)
            {
                m_holder = holder;
                m_disconnecting = false;
                m_deliveryStopped = false;
            }
            holder.getConnection().getAgentSender().addContext(this);
            if (holder.m_started)
                deliveryStarted(true);
        }

        /**
         * Its client started its delivery: what the store keeps for it is
         * restored; or stopped it: what was sent, or waits to be, stays in
         * the store alone (detached).
         */
        void deliveryStarted(boolean started)
        {
            synchronized (this)
            {
                if (started == m_delivering)
                    return;
                m_delivering = started;
            }
            if (started && m_reg.getBrokerDatabase().hasMsgs(getId()))
                createMsgRestorerAndStart(false, false, false);
            if (!started)
                detached();
            wake();
            activeHere(started);
        }

        /** Whether it is active here: a client holds it, with its delivery started. */
        boolean isHeldHere()
        {
            Client holder = m_holder;
            return holder != null && holder.m_started;
        }

        /**
         * It became active here, or is no longer (its client started or
         * stopped its delivery, or let go of it); in a collective, the other
         * brokers are told, and this one becomes the broker it was active on
         * before.
         */
        void activeHere(boolean active)
        {
            final CWADSMessageHandler handler = m_reg.getCWADSMsgHandler();
            boolean collective = handler != null && InterbrokerHook.isSet() && m_subscription != null;
            IClientContext old = getCWADSActiveBroker();
            if (active && old != this)
            {
                if (old != null)
                    setCWADSPreviousBroker(old);
                setCWADSActiveBroker(this, false);
                if (collective)
                    m_reg.getWatchDogThread().addRelativeTimer(() -> {
                        handler.sendCWADSUpdate(this);
                        handler.sendCWADSStartDelivery(this);
                    }, 0);
            }
            else if (!active && old == this)
            {
                setCWADSActiveBroker(null, false);
                boolean disconnecting = m_disconnecting;
                m_disconnecting = false;
                if (collective)
                    setCWADSPreviousBroker(this);
                if (collective && !disconnecting)
                    m_reg.getWatchDogThread().addRelativeTimer(() -> handler.sendCWADSDisconnect(this), 0);
            }
        }

        /** Whether a client holds it, with its delivery started, here or at the neighbor it is active on. */
        public boolean isConnected()
        {
            IClientContext active = getCWADSActiveBroker();
            return isHeldHere() || (active != null && active != this && active.isInterbroker());
        }

        public boolean isActivelyConnected()
        {
            return isHeldHere();
        }

        public boolean isDisconnected()
        {
            return !isConnected();
        }

        /**
         * Whether what is published here for it is kept here: it is active
         * here, or on no broker and was on none or this one before.
         */
        boolean isOwnedHere()
        {
            IClientContext active = getCWADSActiveBroker();
            IClientContext previous = getCWADSPreviousBroker();
            return active == null ? previous == null || previous == this : active == this;
        }

        /**
         * Its holder lets go of it; the time is logged (DurableDisconnectEvt).
         *
         * @param dropped whether the holder's connection dropped
         */
        void detach(boolean dropped)
        {
            Client holder;
            synchronized (this)
            {
                holder = m_holder;
                m_holder = null;
                m_disconnectTime = System.currentTimeMillis();
            }
            holder.getConnection().getAgentSender().removeContext(this);
            synchronized (this)
            {
                m_delivering = false;
            }
            activeHere(false);
            detached();
            m_reg.getLogManager().addEvent(new DurableDisconnectEvt(getId(), m_disconnectTime, dropped), true);
        }

        /** It is active on a neighbor no longer: that one becomes the broker it was active on before. */
        void remoteDisconnected()
        {
            IClientContext active = getCWADSActiveBroker();
            m_disconnecting = false;
            if (isHeldHere() || active == null || active == this)
                return;
            setCWADSActiveBroker(null, false);
            setCWADSPreviousBroker(active);
        }

        public AgentConnection getConnection()
        {
            Client holder = m_holder;
            return holder == null ? null : holder.getConnection();
        }

        public int getChannel()
        {
            return m_holder.getChannel();
        }

        public long getRootId()
        {
            Client holder = m_holder;
            if (holder == null)
                throw new EClientNotRegistered(getId());
            return holder.m_rootId;
        }

        public BrokerSubscription getDurableBrokerSubscription()
        {
            return m_subscription;
        }

        synchronized void setSubscription(BrokerSubscription bs)
        {
            getSubscriptions().clear();
            m_subscription = bs;
            getSubscriptions().put(new Subject(bs.getSubject()), bs.getId());
        }

        boolean isDeliveryStarted()
        {
            Client holder = m_holder;
            return holder != null && holder.m_started && !m_deliveryStopped;
        }

        public String getUid()
        {
            Client holder = m_holder;
            return holder == null ? m_durableUid : holder.getUid();
        }

        public boolean isDurable()
        {
            return true;
        }

        /** A durable subscription publishes nothing. */
        public PublishLimiter getPublishLimiter()
        {
            return null;
        }
    }
}
