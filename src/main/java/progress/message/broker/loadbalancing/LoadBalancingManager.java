package progress.message.broker.loadbalancing;

import java.util.ArrayList;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.broker.AgentConnection;
import progress.message.broker.Config;
import progress.message.broker.prAccessor;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.BrokerConnectHandshaker;

/**
 * The broker's load balancing at connect, while its settings enable it: the
 * load balancers that Config.LOAD_BALANCERS names, each created once as the
 * broker starts, initialized with the broker's context and chained in their
 * order, or without them the default balancing; they are shut down as the
 * broker stops. The first of the chain is asked about each top-level connect
 * whose client asks for load balancing.
 */
public final class LoadBalancingManager
{
    private static volatile LoadBalancingManager s_manager = null;

    private final BrokerContext m_context = new BrokerContext();
    private final ArrayList<ILoadBalancer> m_chain = new ArrayList<ILoadBalancer>();

    private LoadBalancingManager()
    {
        String names = Config.LOAD_BALANCERS == null ? "" : Config.LOAD_BALANCERS.trim();
        for (String name : names.length() == 0 ? new String[0] : names.split("\\s*,\\s*"))
        {
            try
            {
                add((ILoadBalancer) Class.forName(name).getDeclaredConstructor().newInstance());
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                log("LOAD_BALANCER_FAILED", new Object[] {name}, e);
            }
        }
        if (m_chain.isEmpty())
            add(new DefaultLoadBalancer());
    }

    private void add(ILoadBalancer balancer)
    {
        balancer.initialize(m_context);
        if (!m_chain.isEmpty())
            m_chain.get(m_chain.size() - 1).setNext(balancer);
        m_chain.add(balancer);
    }

    /** Creates the load balancers as the broker starts, if its settings enable load balancing. */
    public static void start()
    {
        s_manager = Config.ENABLE_LOAD_BALANCING ? new LoadBalancingManager() : null;
    }

    /** Shuts the load balancers down as the broker stops. */
    public static void stop()
    {
        LoadBalancingManager manager = s_manager;
        s_manager = null;
        for (int i = 0; manager != null && i < manager.m_chain.size(); i++)
        {
            try
            {
                manager.m_chain.get(i).shutdown();
            }
            catch (RuntimeException e)
            {
                BrokerComponent.logMessage(e, 2);
            }
        }
    }

    /**
     * Asks the load balancers about the connect that handshaker read on
     * connection, if it is a top-level one whose client asks for load
     * balancing. A balancer that fails is logged and the client stays.
     *
     * @return the URL of the broker the client is to connect to instead, or null
     */
    public static String onConnect(AgentConnection connection, BrokerConnectHandshaker handshaker)
    {
        String appId = handshaker.getAppId();
        if (handshaker.getLoadBalancing() == BrokerConnectHandshaker.LOAD_BALANCING_REDIRECTED)
            log("LOAD_BALANCING_ARRIVED", new Object[] {appId, handshaker.getURL()}, null);
        LoadBalancingManager manager = s_manager;
        if (manager == null || handshaker.getParentId() >= 0
            || handshaker.getLoadBalancing() != BrokerConnectHandshaker.LOAD_BALANCING_ON)
            return null;
        ConnectionContext context = new ConnectionContext(connection, handshaker);
        try
        {
            if (!manager.m_chain.get(0).onConnect(context) || context.getNewBrokerURL() == null)
                return null;
        }
        catch (RuntimeException e)
        {
            log("LOAD_BALANCING_FAILED", new Object[] {appId}, e);
            return null;
        }
        log("LOAD_BALANCING_REDIRECT", new Object[] {appId, context.getNewBrokerURL()}, null);
        return context.getNewBrokerURL();
    }

    private static void log(String key, Object[] args, Throwable t)
    {
        String msg = prMessageFormat.format(prAccessor.getString(key), args);
        if (t == null)
            BrokerComponent.logMessage(msg, 3);
        else
            BrokerComponent.logMessage(msg, t, 2);
    }
}
