package com.bradetec.mq.components;

import java.io.IOException;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.net.ESocketConfigException;

/**
 * The broker as a component of the management container. The container
 * hands it its context with init, then starts and stops it.
 */
public final class BrokerComponent
{
    private static final int LEVEL_SEVERE = 1;
    private static final int LEVEL_WARNING = 2;

    private static volatile BrokerComponent s_brokerComponent = null;
    private static volatile IComponentContext s_context = null;

    private Broker m_broker = null;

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
     * name, in ACCEPTORS the comma separated names of the configuration
     * elements of its acceptors, the directory of its message store and
     * recovery log (DATA_DIR), RESTORE_MSGS_COUNT, the limit of a client's
     * out queue in bytes (OUT_QUEUE_SIZE) and FLOW_TO_DISK; a setting left
     * out keeps its default.
     */
    public void init(IComponentContext context) throws ESocketConfigException
    {
        s_context = context;
        s_brokerComponent = this;
        IElement config = context.getConfiguration(false);
        IAttributeSet attrs = config.getAttributes();
        String name = (String) attrs.getAttribute("BROKER_NAME");
        if (name != null)
            Config.BROKER_NAME = name;
        Config.DATA_DIR = (String) attrs.getAttribute("DATA_DIR");
        Config.RESTORE_MSGS_COUNT = Integer.parseInt(setting(attrs, "RESTORE_MSGS_COUNT", "400"));
        Config.OUT_QUEUE_SIZE = Integer.parseInt(setting(attrs, "OUT_QUEUE_SIZE", "1048576"));
        Config.FLOW_TO_DISK = Boolean.parseBoolean(setting(attrs, "FLOW_TO_DISK", "false"));
        String acceptors = (String) attrs.getAttribute("ACCEPTORS");
        if (acceptors != null)
        {
            String[] names = acceptors.trim().split("\\s*,\\s*");
            for (int i = 0; i < names.length; i++)
                ConfigPropertiesPopulator.newAcceptor(context, AcceptorHolder.getAcceptorHolder(), names[i], config);
        }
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

    /**
     * Starts the broker and returns once it is running; if it cannot start,
     * it is stopped again.
     */
    public synchronized void start() throws InterruptedException, IOException
    {
        m_broker = new Broker(getBrokerName());
        try
        {
            m_broker.start();
        }
        catch (IOException | RuntimeException e)
        {
            stop();
            throw e;
        }
    }

    public synchronized void stop() throws InterruptedException
    {
        if (m_broker != null)
        {
            m_broker.shutdown();
            m_broker = null;
        }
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
