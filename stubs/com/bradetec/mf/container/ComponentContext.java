/*
 * Stand-in for the management container (outside code): the context it hands
 * a component. Configuration elements are held in memory; the log goes to
 * standard output. update takes a new state of the configuration and
 * delivers its changes to the handlers bound to the elements and to the
 * component.
 */
package com.bradetec.mf.container;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mq.components.BrokerComponent;

public class ComponentContext implements IComponentContext
{
    private static final String[] LEVELS = {"", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "TRACE"};

    private String m_configID;
    private Map<String, ConfigElement> m_elements;

    /**
     * @param configID the name of the component's own element in elements
     */
    public ComponentContext(String configID, Map<String, ConfigElement> elements)
    {
        m_configID = configID;
        m_elements = new ConcurrentHashMap<String, ConfigElement>(elements);
    }

    public IElement getConfiguration(boolean lateConfig)
    {
        return getConfiguration(m_configID, lateConfig);
    }

    public IElement getConfiguration(String configID, boolean lateConfig)
    {
        return m_elements.get(configID);
    }

    /**
     * Takes the configuration that settings describe (see Launcher), then
     * tells of its changes: first of each deleted element (to its handlers,
     * then to the component as change 2; it stays readable until then), then
     * of each modified one (to its handlers, with the delta or the new value,
     * then as change 1), then of each added one (change 0). An element whose
     * kind changed is deleted and added. What a handler throws is logged.
     */
    public synchronized void update(Properties settings)
    {
        Map<String, ConfigElement> next = Launcher.createElements(settings);
        ArrayList<ConfigElement> deleted = new ArrayList<ConfigElement>();
        ArrayList<ConfigElement> added = new ArrayList<ConfigElement>();
        LinkedHashMap<ConfigElement, ConfigElement.Delta> modified = new LinkedHashMap<ConfigElement, ConfigElement.Delta>();
        for (ConfigElement old : m_elements.values())
        {
            ConfigElement now = next.get(old.getName());
            if (now == null || !Objects.equals(now.getType(), old.getType()))
                deleted.add(old);
        }
        for (ConfigElement now : next.values())
        {
            ConfigElement old = m_elements.get(now.getName());
            if (old == null || deleted.contains(old))
                added.add(now);
            else
            {
                ConfigElement.Delta delta = old.getAttributes().take(now.getAttributes());
                if (delta != null)
                    modified.put(old, delta);
            }
        }
        for (ConfigElement now : added)
            m_elements.putIfAbsent(now.getName(), now);
        for (ConfigElement old : deleted)
        {
            old.getAttributes().deleted(this);
            changed(2, old);
            if (next.containsKey(old.getName()))
                m_elements.put(old.getName(), next.get(old.getName()));
            else
                m_elements.remove(old.getName());
        }
        for (Map.Entry<ConfigElement, ConfigElement.Delta> e : modified.entrySet())
        {
            e.getKey().getAttributes().changed(e.getValue(), this);
            changed(1, new ConfigElement.DeltaElement(e.getKey(), e.getValue()));
        }
        for (ConfigElement now : added)
            changed(0, now);
    }

    void call(IAttributeChangeHandler handler, boolean deleted, Object value)
    {
        try
        {
            if (deleted)
                handler.itemDeleted();
            else
                handler.itemModified(value);
        }
        catch (RuntimeException e)
        {
            logMessage("Change handler " + handler + " failed", e, 2);
        }
    }

    private void changed(int type, Object element)
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        try
        {
            if (component != null)
                component.handleElementChange(new ConfigElement.Change(type, element));
        }
        catch (RuntimeException e)
        {
            logMessage("The component failed on a configuration change", e, 2);
        }
    }

    public void logMessage(String msg, int level)
    {
        String name = level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level);
        synchronized (System.out)
        {
            System.out.println("[" + new SimpleDateFormat("yy/MM/dd HH:mm:ss").format(new Date()) + "] (" + name + ") " + msg);
        }
    }

    public void logMessage(Throwable t, int level)
    {
        logMessage(String.valueOf(t), t, level);
    }

    public void logMessage(String msg, Throwable t, int level)
    {
        synchronized (System.out)
        {
            logMessage(msg, level);
            if (t != null)
                t.printStackTrace(System.out);
        }
    }
}
