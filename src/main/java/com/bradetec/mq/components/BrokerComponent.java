package com.bradetec.mq.components;

import java.io.IOException;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;

import progress.message.broker.Broker;
import progress.message.broker.Config;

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
     * Takes the broker's settings from the component's configuration.
     */
    public void init(IComponentContext context)
    {
        s_context = context;
        s_brokerComponent = this;
        IAttributeSet attrs = context.getConfiguration(false).getAttributes();
        String name = (String) attrs.getAttribute("BROKER_NAME");
        if (name != null)
            Config.BROKER_NAME = name;
    }

    public String getBrokerName()
    {
        return Config.BROKER_NAME;
    }

    /**
     * Starts the broker and returns once it is running.
     */
    public synchronized void start() throws InterruptedException
    {
        m_broker = new Broker(getBrokerName());
        m_broker.start();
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
