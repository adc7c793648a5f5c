package progress.message.broker;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.loadbalancing.LoadBalancingManager;
import progress.message.broker.mqtt.MqttRegistrar;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.security.SecurityCache;
import progress.message.zclient.SessionConfig;

/**
 * The running broker. start takes the BrokerStateManager from its initial
 * state through STARTUP; the AgentRegistrar then carries it on to the running
 * state, STANDALONE, where the broker opens its acceptors. A broker of a
 * replicated pair stops at WAITING, and opens its acceptors once it becomes
 * ACTIVE, so that a standby takes no clients (an active that stands by
 * closes them: standBy). shutdown stops it. Each broker has its own
 * security, made afresh from the configuration.
 */
public final class Broker implements IStateController
{
    /** Set once the broker begins to shut down. */
    public static volatile boolean exiting = false;

    /** getState's value while the broker runs. */
    public static final int STATE_RUNNING = 3;

    private static volatile Broker s_broker = null;

    private String m_name;
    private boolean m_startDone = false;
    private Throwable m_startFailure = null;
    private volatile boolean m_running = false;
    private final SecurityCache m_securityCache = new SecurityCache();
    private final AcceptorHolder m_ftPeerAcceptorHolder = new AcceptorHolder();
    // error number -> its offset in its error message file
    private final Hashtable m_errorMessages = new Hashtable();

    public Broker(String name)
    {
        m_name = name;
        s_broker = this;
        AgentRegistrar.getAgentRegistrar().setSecurityBean(new SecurityBean(m_securityCache));
    }

    public static Broker getBroker()
    {
        return s_broker;
    }

    public static boolean isInShutdown()
    {
        return exiting;
    }

    /**
     * STATE_RUNNING from the end of start, its acceptors open, until
     * shutdown; 0 otherwise.
     */
    public int getState()
    {
        return m_running ? STATE_RUNNING : 0;
    }

    public SecurityCache getSecurityCache()
    {
        return m_securityCache;
    }

    /**
     * The acceptors of the fault tolerant peer, or null if the broker is not
     * one of a replicated pair.
     */
    public AcceptorHolder getFTPeerAcceptorHolder()
    {
        return Config.REPLICATED ? m_ftPeerAcceptorHolder : null;
    }

    /**
     * The global subscription rules of the settings (RemoteSubscriptionHolder):
     * the elements that GLOBAL_SUBSCRIPTIONS names, each with its TOPIC and
     * the routing NODES, comma separated or # for all, that the
     * subscriptions to the topic go to.
     */
    public Vector getGlobalSubscriptionsVector()
    {
        Vector v = new Vector();
        IComponentContext context = BrokerComponent.getComponentContext();
        String names = (String) context.getConfiguration(false).getAttributes().getAttribute("GLOBAL_SUBSCRIPTIONS");
        if (names == null || names.trim().length() == 0)
            return v;
        String[] rules = names.trim().split("\\s*,\\s*");
        for (int i = 0; i < rules.length; i++)
        {
            IAttributeSet attrs = context.getConfiguration(rules[i], false).getAttributes();
            v.add(new RemoteSubscriptionHolder((String) attrs.getAttribute("TOPIC"), ((String) attrs.getAttribute("NODES")).trim().split("\\s*,\\s*")));
        }
        return v;
    }

    /**
     * Opens an acceptor of the running broker.
     */
    public void initAcceptor(Acceptor acceptor) throws IOException
    {
        AcceptorHolder.getAcceptorHolder().startAcceptor(acceptor);
    }

    /**
     * Starts the broker and waits until it is running, its acceptors open
     * (one that cannot be opened is logged and left closed), or, one of a
     * replicated pair, waiting for its peer.
     *
     * @exception EStartupFailure if a state change on the way fails
     */
    public void start() throws InterruptedException, IOException
    {
        exiting = false;
        readErrorFiles();
        SessionConfig.IN_BROKER = true;
        SessionConfig.BROKER_EXITING = false;
        LoadBalancingManager.start();
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        bsm.registerStartupController(this);
        bsm.setStateStartup(this);
        synchronized (this)
        {
            while (!m_startDone)
                wait();
        }
        if (m_startFailure != null)
            throw new EStartupFailure(m_startFailure.toString(), m_startFailure);
    }

    /**
     * Reads the error message files that ERROR_MSG_FILES names in
     * ERROR_MSG_FILES_DIR, if it is set, into m_errorMessages, and logs how
     * many messages each holds; a file that cannot be read is logged.
     */
    private void readErrorFiles()
    {
        if (Config.ERROR_MSG_FILES_DIR == null || Config.ERROR_MSG_FILES == null)
            return;
        String[] files = Config.ERROR_MSG_FILES.trim().split("\\s*,\\s*");
        for (int i = 0; i < files.length; i++)
        {
            int count = ErrorFileWidget.readErrorFile(files[i], m_errorMessages);
            if (count >= 0)
                log(prMessageFormat.format(prAccessor.getString("ERROR_MSGS_READ"), new Object[] {count, files[i]}));
        }
    }

    /**
     * Stops the broker: its acceptors and the connections they accepted
     * close, its clients go, and its state manager ends after the change
     * under way.
     */
    public void shutdown() throws InterruptedException
    {
        exiting = true;
        m_running = false;
        SessionConfig.BROKER_EXITING = true;
        AcceptorHolder.getAcceptorHolder().stopAcceptors(false);
        LoadBalancingManager.stop();
        MqttRegistrar.destroy();
        AgentRegistrar.getAgentRegistrar().clear();
        BrokerStateManager.getBrokerStateManager().shutdown(true);
        BrokerStateManager.resetBrokerStateManager();
        log(prMessageFormat.format(prAccessor.getString("BROKER_STOPPED"), new Object[] {m_name}));
    }

    /**
     * Takes clients no more until it is ACTIVE again, as one of a replicated
     * pair that stands by: its acceptors close, with the connections they
     * accepted, and its MQTT sessions end.
     */
    public void standBy()
    {
        m_running = false;
        AcceptorHolder.getAcceptorHolder().stopAcceptors(true);
        MqttRegistrar.destroy();
    }

    public void stateChangeComplete(int state)
    {
        log(prMessageFormat.format(prAccessor.getString("BROKER_STATE"), new Object[] {m_name, BrokerStatus.State.get(state)}));
        if ((state == BrokerStatus.STANDALONE || state == BrokerStatus.ACTIVE) && !m_running && !exiting)
        {
            MqttRegistrar.init();
            AcceptorHolder.getAcceptorHolder().startAcceptors();
            m_running = true;
            log(prMessageFormat.format(prAccessor.getString("BROKER_STARTED"), new Object[] {m_name}));
        }
        if (state == BrokerStatus.STANDALONE || state == BrokerStatus.ACTIVE || state == BrokerStatus.WAITING)
            startDone(null);
    }

    public void stateChangeFailed(Throwable t, int state)
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("STATE_CHANGE_FAILED"), new Object[] {BrokerStatus.State.get(state)}),
                                   t, BrokerComponent.getLevelSevere());
        startDone(t);
    }

    private synchronized void startDone(Throwable failure)
    {
        if (!m_startDone)
        {
            m_startFailure = failure;
            m_startDone = true;
            notifyAll();
        }
    }

    private static void log(String msg)
    {
        BrokerComponent.logMessage(msg, 3);
    }
}
