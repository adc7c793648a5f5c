package com.bradetec.mq.components;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mq.common.runtime.BrokerNotActiveException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.QueueHolder;
import progress.message.interbroker.Interbroker;
import progress.message.net.ESocketConfigException;
import progress.message.security.EUnknownPermission;
import progress.message.security.IPermission;
import progress.message.security.SecurityBean;
import progress.message.util.QueueUtil;

/**
 * The broker as a component of the management container. The container
 * hands it its context with init, then starts and stops it.
 */
public final class BrokerComponent
{
    private static final int LEVEL_SEVERE = 1;
    private static final int LEVEL_WARNING = 2;
    // the change type of an added configuration element (IElementChange)
    private static final int ELEMENT_ADDED = 0;

    private static volatile BrokerComponent s_brokerComponent = null;
    private static volatile IComponentContext s_context = null;

    private Broker m_broker = null;
    // 3 once started
    private volatile short m_state = 0;
    private ConfigurationChangeBindHelper m_bindHelper = null;
    private final ArrayList<ReplicationConnDef> m_replicationConnections = new ArrayList<ReplicationConnDef>();

    public static BrokerComponent getBrokerComponent()
    {
        return s_brokerComponent;
    }

    public static IComponentContext getComponentContext()
    {
        return s_context;
    }

    public static int getLevelSevere()
    {
        return LEVEL_SEVERE;
    }

    public static int getLevelWarning()
    {
        return LEVEL_WARNING;
    }

    public static void logMessage(String msg, int level)
    {
        s_context.logMessage(msg, level);
    }

    public static void logMessage(Throwable t, int level)
    {
        s_context.logMessage(t, level);
    }

    public static void logMessage(String msg, Throwable t, int level)
    {
        s_context.logMessage(msg, t, level);
    }

    /**
     * Takes the broker's settings from the component's configuration: its
     * name, its acceptors, those that the element its
     * CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF names lists in
     * its ACCEPTORS set, the directory of its message store and recovery log
     * (DATA_DIR), RESTORE_MSGS_COUNT, the limit of a client's out queue in
     * bytes (OUT_QUEUE_SIZE), the queues that QUEUES names, each with the
     * settings of its element (QUEUE_MAX_SIZE and QUEUE_SAVE_THRESHOLD in
     * kilobytes, GLOBAL, EXCLUSIVE, CLUSTERED), the queue cleanup and expired
     * message settings, BROKER_MAX_DELIVERY_COUNT, the error message files
     * (ERROR_MSG_FILES_DIR, ERROR_MSG_FILES), its routing node
     * (ROUTING_NODE_NAME) and whether it takes routing connections without
     * security (ENABLE_ROUTING), its load balancing (ENABLE_LOAD_BALANCING,
     * LOAD_BALANCING_WEIGHT, the balancer classes LOAD_BALANCERS), and for a broker of a replicated
     * pair (REPLICATED) whether it is the PRIMARY, the password it connects
     * to its peer with (BROKER_PWD), REPLICATION_CHUNK_SIZE, the directory of
     * its transaction files (TXN_FILE_PATH) and the replication connections
     * that REPLICATION_CONNECTIONS names, each with its element's PRIMARY_ADDR,
     * PRIMARY_PORT, BACKUP_ADDR, BACKUP_PORT and WEIGHT; a setting left out
     * keeps its default.
     */
    public void init(IComponentContext context) throws ESocketConfigException
    {
        s_context = context;
        s_brokerComponent = this;
        m_bindHelper = new ConfigurationChangeBindHelper(context);
        IElement config = context.getConfiguration(false);
        IAttributeSet attrs = config.getAttributes();
        String name = (String) attrs.getAttribute("BROKER_NAME");
        if (name != null)
            Config.BROKER_NAME = name;
        Config.BROKER_UID = Config.BROKER_NAME;
        Config.DATA_DIR = (String) attrs.getAttribute("DATA_DIR");
        Config.RESTORE_MSGS_COUNT = Integer.parseInt(setting(attrs, "RESTORE_MSGS_COUNT", "400"));
        Config.OUT_QUEUE_SIZE = Integer.parseInt(setting(attrs, "OUT_QUEUE_SIZE", "1048576"));
        String[] queues = list(attrs, "QUEUES");
        Config.QUEUES = new QueueHolder[queues.length];
        for (int i = 0; i < queues.length; i++)
        {
            IElement q = context.getConfiguration(queues[i], false);
            IAttributeSet qAttrs = q.getAttributes();
            int maxSize = Integer.parseInt(setting(qAttrs, "QUEUE_MAX_SIZE", String.valueOf(Config.QUEUE_MAX_SIZE)));
            int saveThreshold = Integer.parseInt(setting(qAttrs, "QUEUE_SAVE_THRESHOLD", String.valueOf(Config.QUEUE_SAVE_THRESHOLD)));
            Config.QUEUES[i] = new QueueHolder(queues[i], q.getIdentity().getType(), maxSize, saveThreshold, flag(qAttrs, "GLOBAL", false),
                                               flag(qAttrs, "EXCLUSIVE", false), flag(qAttrs, "CLUSTERED", false));
        }
        Config.ENABLE_DYNAMIC_QUEUE_CLEANUP = flag(attrs, "ENABLE_DYNAMIC_QUEUE_CLEANUP", false);
        Config.QUEUE_CLEANUP_INTERVAL = Integer.parseInt(setting(attrs, "QUEUE_CLEANUP_INTERVAL", "60"));
        Config.EXP_MSG_CLEAN_POLL_INTERVAL = Integer.parseInt(setting(attrs, "EXP_MSG_CLEAN_POLL_INTERVAL", "0"));
        Config.BROKER_MAX_DELIVERY_COUNT = Integer.parseInt(setting(attrs, "BROKER_MAX_DELIVERY_COUNT", "0"));
        Config.ERROR_MSG_FILES_DIR = (String) attrs.getAttribute("ERROR_MSG_FILES_DIR");
        Config.ERROR_MSG_FILES = (String) attrs.getAttribute("ERROR_MSG_FILES");
        Config.ROUTING_NODE_NAME = setting(attrs, "ROUTING_NODE_NAME", "Node1");
        Config.ENABLE_ROUTING = flag(attrs, "ENABLE_ROUTING", false);
        Config.ENABLE_LOAD_BALANCING = flag(attrs, "ENABLE_LOAD_BALANCING", false);
        Config.LOAD_BALANCING_WEIGHT = Integer.parseInt(setting(attrs, "LOAD_BALANCING_WEIGHT", "1"));
        Config.LOAD_BALANCERS = (String) attrs.getAttribute("LOAD_BALANCERS");
        Config.REPLICATED = flag(attrs, "REPLICATED", false);
        Config.PRIMARY = flag(attrs, "PRIMARY", true);
        Config.BROKER_PWD = setting(attrs, "BROKER_PWD", "");
        Config.REPLICATION_CHUNK_SIZE = Integer.parseInt(setting(attrs, "REPLICATION_CHUNK_SIZE", String.valueOf(64 * 1024)));
        Config.TXN_FILE_PATH = setting(attrs, "TXN_FILE_PATH", Config.DATA_DIR == null ? "txn" : Config.DATA_DIR + File.separator + "txn");
        Config.TXN_FILE_FULLPATH_PREFIX = Config.TXN_FILE_PATH + File.separator + "Txn";
        m_replicationConnections.clear();
        String[] connections = list(attrs, "REPLICATION_CONNECTIONS");
        for (int i = 0; i < connections.length; i++)
        {
            IAttributeSet c = context.getConfiguration(connections[i], false).getAttributes();
            Integer weight = (Integer) c.getAttribute("WEIGHT");
            m_replicationConnections.add(new ReplicationConnDef(connections[i], "tcp", (String) c.getAttribute("PRIMARY_ADDR"),
                Integer.parseInt(setting(c, "PRIMARY_PORT", "0")), (String) c.getAttribute("BACKUP_ADDR"),
                Integer.parseInt(setting(c, "BACKUP_PORT", "0")), weight == null ? 1 : weight.intValue(), null, c, null, null));
        }
        IAttributeSet refs = (IAttributeSet) attrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference acceptors = (Reference) refs.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        IAttributeSet listed = (IAttributeSet) context.getConfiguration(acceptors.getElementName(), false).getAttributes().getAttribute("ACCEPTORS");
        for (Iterator it = listed.getAttributes().values().iterator(); it.hasNext(); )
            ConfigPropertiesPopulator.newAcceptor(context, AcceptorHolder.getAcceptorHolder(), ((Reference) it.next()).getElementName(), config);
    }

    private static String setting(IAttributeSet attrs, String name, String dflt)
    {
        String value = (String) attrs.getAttribute(name);
        return value == null ? dflt : value.trim();
    }

    public String getBrokerName()
    {
        return Config.BROKER_NAME;
    }

    public ConfigurationChangeBindHelper getChangeBindHelper()
    {
        return m_bindHelper;
    }

    /** The replication connections of a broker of a replicated pair. */
    public ArrayList<ReplicationConnDef> getReplicationConnections()
    {
        return m_replicationConnections;
    }

    /**
     * Starts the broker and returns once it is running, then has it join its
     * collective (Interbroker); if it cannot start, it is stopped again. Before its acceptors open, it takes its security
     * settings and the handlers of their changes.
     */
    public synchronized void start() throws InterruptedException, IOException
    {
        m_broker = new Broker(getBrokerName());
        try
        {
            configure();
            m_broker.start();
            Interbroker.getInterbroker().configurationChanged(s_context);
            DurableOperationsHelper.init(s_context);
            m_state = 3;
        }
        catch (IOException | RuntimeException e)
        {
            stop();
            throw e;
        }
    }

    public synchronized void stop() throws InterruptedException
    {
        m_state = 0;
        DurableOperationsHelper.destroy();
        if (m_broker != null)
        {
            m_broker.shutdown();
            m_broker = null;
        }
    }

    /**
     * Takes from the configuration whether security is on, the flow to disk
     * and security parameters (the sets PUBSUB_PARAMETERS and
     * SECURITY_PARAMETERS), the users, groups, access control entries and
     * qualities of protection of the elements that USERS, GROUPS, ACLS and
     * QOPS name (an access control entry of RESOURCE_TYPE node lets its
     * principal route as the node RESOURCE_NAME, unless it DENYs it), and
     * the authentication SPI that AUTH_SPI names; binds the
     * handlers of their changes and of the acceptors'. A broker of a
     * replicated pair takes its peer's acceptors, those FT_PEER_ACCEPTORS
     * names.
     */
    private void configure() throws ESocketConfigException
    {
        IElement config = s_context.getConfiguration(false);
        IAttributeSet attrs = config.getAttributes();
        String[] peerAcceptors = list(attrs, "FT_PEER_ACCEPTORS");
        for (int i = 0; i < peerAcceptors.length && Config.REPLICATED; i++)
            ConfigPropertiesPopulator.newAcceptor(s_context, m_broker.getFTPeerAcceptorHolder(), peerAcceptors[i], config);
        Config.ENABLE_SECURITY = Boolean.TRUE.equals(attrs.getAttribute("ENABLE_SECURITY"));
        IAttributeSet pubsub = (IAttributeSet) attrs.getAttribute("PUBSUB_PARAMETERS");
        Config.FLOW_TO_DISK = flag(pubsub, "FLOW_TO_DISK", false);
        Config.FLOW_TO_DISK_NOTIFY = flag(pubsub, "FLOW_TO_DISK_NOTIFY", true);
        Config.FLOW_TO_DISK_DISCARDABLE = flag(pubsub, "FLOW_TO_DISK_DISCARDABLE", false);
        pubsub.registerAttributeChangeHandler(s_context, new PubSubConfigChangeHandler());
        IAttributeSet security = (IAttributeSet) attrs.getAttribute("SECURITY_PARAMETERS");
        Config.SET_JMSXUSERID = flag(security, "SET_JMSXUSERID", false) && Config.ENABLE_SECURITY;
        Config.ENABLE_ACL_CHECK_AT_RESTORE = flag(security, "ENABLE_ACL_CHECK_AT_RESTORE", false);
        security.registerAttributeChangeHandler(s_context, new SecurityParametersChangeHandler());
        IAttributeSet refs = (IAttributeSet) attrs.getAttribute("CONFIG_ELEMENT_REFERENCES");
        refs.registerAttributeChangeHandler(s_context, new BrokerAcceptorChangeDelegator(new BrokerAcceptorChangeHandlerDelegateFactory(),
                                                                                         s_context, config, getBrokerName()));

        String[] users = list(attrs, "USERS");
        for (int i = 0; i < users.length; i++)
            UserConfigChangeHelper.handleNewUser(s_context, added(users[i]), m_bindHelper);
        SecurityBean bean = AgentRegistrar.getAgentRegistrar().getSecurityBean();
        String[] groups = list(attrs, "GROUPS");
        for (int i = 0; i < groups.length; i++)
        {
            bean.newGroup(groups[i]);
            String[] members = list(s_context.getConfiguration(groups[i], false).getAttributes(), "MEMBERS");
            for (int j = 0; j < members.length; j++)
                bean.addGroupMember(groups[i], members[j]);
        }
        String[] acls = list(attrs, "ACLS");
        for (int i = 0; i < acls.length; i++)
        {
            IAttributeSet acl = s_context.getConfiguration(acls[i], false).getAttributes();
            String subject = (String) acl.getAttribute("RESOURCE_NAME");
            if ("node".equalsIgnoreCase((String) acl.getAttribute("RESOURCE_TYPE")))
            {
                bean.setRoutingUserAclEntry(subject, (String) acl.getAttribute("PRINCIPAL"), acl.getAttribute("DENY") == null);
                continue;
            }
            if ("queue".equalsIgnoreCase((String) acl.getAttribute("RESOURCE_TYPE")))
                subject = QueueUtil.queueNameToSecSubject(subject);
            bean.setAclEntry(subject, (String) acl.getAttribute("PRINCIPAL"), permissions(acl, "GRANT"), permissions(acl, "DENY"));
        }
        String[] qops = list(attrs, "QOPS");
        for (int i = 0; i < qops.length; i++)
            QoPConfigChangeHelper.handleNewQoP(s_context, added(qops[i]), m_bindHelper);

        ExternalDomainAuthSPIConfig spi = AgentRegistrar.getExternalDomainAuthSPIConfig();
        spi.setAuthSPIName(null);
        String[] spiName = list(attrs, "AUTH_SPI");
        if (spiName.length > 0)
        {
            IAttributeSet spiAttrs = s_context.getConfiguration(spiName[0], false).getAttributes();
            spi.setAuthSPIName((String) spiAttrs.getAttribute("AUTH_SPI_NAME"));
            spi.setClassName((String) spiAttrs.getAttribute("CLASS_NAME"));
            IAttributeList classpath = (IAttributeList) spiAttrs.getAttribute("CLASSPATH");
            spi.setClasspath(classpath == null ? new ArrayList() : classpath.getItems());
            spi.setAttributeSettings(spiAttrs.getAttributes());
            spiAttrs.registerAttributeChangeHandler(s_context, new AuthSPIDefinationChangeHandler(spiAttrs));
        }
        AgentRegistrar.initAuthenticationSPI();
    }

    /** @exception BrokerNotActiveException unless the component is in state (3: started) */
    public void validateState(short state) throws BrokerNotActiveException
    {
        if (m_state != state)
            throw new BrokerNotActiveException(prAccessor.getString("BROKER_NOT_STARTED"));
    }

    /** @exception BrokerNotActiveException if the broker is not active, as the standby of a replicated pair is not */
    public void validateBrokerActive() throws BrokerNotActiveException
    {
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            throw new BrokerNotActiveException(prAccessor.getString("BROKER_NOT_ACTIVE"));
    }

    // Management of the durable subscriptions (DurableOperationsHelper)

    public ArrayList getUsersWithDurableSubscriptions(String prefix) throws MFException
    {
        return DurableOperationsHelper.getUsersWithDurableSubscriptions(prefix);
    }

    public ArrayList getDurableSubscriptions(String user) throws MFException
    {
        return DurableOperationsHelper.getDurableSubscriptions(user);
    }

    public void deleteDurableSubscriptions(String user, ArrayList durableSubscriptions) throws MFException
    {
        DurableOperationsHelper.deleteDurableSubscriptions(user, durableSubscriptions);
    }

    public IBrowseToken createDurableBrowseToken(String userId, String jmsClientId, String uniqueName, Boolean isConnectionConsumer,
                                                 Boolean isLocal) throws MFException
    {
        return DurableOperationsHelper.createDurableBrowseToken(userId, jmsClientId, uniqueName, isConnectionConsumer, isLocal);
    }

    public IBrowseToken createDurableBrowseTokenFromDSD(IDurableSubscriptionData dsd, Boolean isLocal) throws MFException
    {
        return DurableOperationsHelper.createDurableBrowseTokenFromDSD(dsd, isLocal);
    }

    public ArrayList getBrowseMessages(IBrowseToken token, Integer maxMessages) throws MFException
    {
        return DurableOperationsHelper.getBrowseMessages(token, maxMessages);
    }

    public void setBrowseInactiveTimeout(IBrowseToken token, Integer seconds) throws MFException
    {
        DurableOperationsHelper.setBrowseInactiveTimeout(token, seconds);
    }

    public void closeBrowser(IBrowseToken token) throws MFException
    {
        DurableOperationsHelper.closeBrowser(token);
    }

    public void trimMessages(IBrowseToken token, Long dateTime) throws MFException
    {
        DurableOperationsHelper.trimMessages(token, dateTime);
    }

    public IMessageHeaderToken createDurableMessageHeaderToken(String userId, String jmsClientId, String uniqueName,
                                                               Boolean isConnectionConsumer, String messageId) throws MFException
    {
        return DurableOperationsHelper.createDurableMessageHeaderToken(userId, jmsClientId, uniqueName, isConnectionConsumer, messageId);
    }

    public IMessageHeaderToken createDurableMessageHeaderTokenDSD(IDurableSubscriptionData dsd, String messageId) throws MFException
    {
        return DurableOperationsHelper.createDurableMessageHeaderTokenDSD(dsd, messageId);
    }

    public IMessage getMessage(IMessageHeaderToken token) throws MFException
    {
        return DurableOperationsHelper.getMessage(token);
    }

    public IMessageHeader searchMessage(IMessageHeaderToken token) throws MFException
    {
        return DurableOperationsHelper.searchMessage(token);
    }

    public void removeMessage(IMessageHeaderToken token) throws MFException
    {
        DurableOperationsHelper.removeMessage(token);
    }

    /**
     * Hands a change of a configuration element to the helper of its kind:
     * users, qualities of protection or message interception (LG); the
     * collective (Interbroker) takes what changed in it, whatever changed.
     */
    public void handleElementChange(IElementChange change)
    {
        String kind = ((IElement) change.getElement()).getIdentity().getType();
        String configID = ((IElement) change.getElement()).getIdentity().getName();
        if (m_broker == null)
            return;
        Interbroker.getInterbroker().configurationChanged(s_context);
        if ("USERS".equals(kind))
            UserConfigChangeHelper.handleConfigurationChange(s_context, change, configID, m_broker, m_bindHelper);
        else if ("QOPS".equals(kind))
            QoPConfigChangeHelper.handleConfigurationChange(s_context, change, configID, m_bindHelper);
        else if ("LG".equals(kind))
            LGConfigChangeHandler.handleLGConfigurationChange(s_context, change);
    }

    private static boolean flag(IAttributeSet set, String name, boolean otherwise)
    {
        Object value = set.getAttribute(name);
        return value == null ? otherwise : ((Boolean) value).booleanValue();
    }

    /** The entries of the comma separated list of the attribute name. */
    private static String[] list(IAttributeSet set, String name)
    {
        String value = (String) set.getAttribute(name);
        return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    /**
     * The IPermission flags of the permissions the attribute name lists, as
     * Publish,Subscribe for PublishPermission and SubscribePermission.
     *
     * @exception EUnknownPermission if one is none of them
     */
    private static int permissions(IAttributeSet set, String name)
    {
        String[] names = list(set, name);
        int flags = 0;
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                flags |= IPermission.class.getField(names[i] + "Permission").getShort(null);
            }
            catch (ReflectiveOperationException e)
            {
                throw new EUnknownPermission(names[i]);
            }
        }
        return flags;
    }

    /** The element of the given name, as an added one. */
    private static IElementChange added(String configID)
    {
        final IElement element = s_context.getConfiguration(configID, false);
        return new IElementChange()
        {
            public int getChangeType()
            {
                return ELEMENT_ADDED;
            }

            public Object getElement()
            {
                return element;
            }
        };
    }

    /**
     * Stops the broker after a failure it cannot go on from.
     */
    public void abort(String msg, IOException e, int level)
    {
        logMessage(msg, e, level);
        try
        {
            stop();
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
    }
}
