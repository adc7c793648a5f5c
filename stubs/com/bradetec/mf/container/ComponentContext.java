/*
 * Stand-in for the management container (outside code): the context it hands
 * a component. Configuration elements are held in memory; the log goes to
 * standard output.
 */
package com.bradetec.mf.container;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElement;

public class ComponentContext implements IComponentContext
{
    private static final String[] LEVELS = {"", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "TRACE"};

    private String m_configID;
    private HashMap<String, IElement> m_elements;

    /**
     * @param configID the name of the component's own element in elements
     */
    public ComponentContext(String configID, HashMap<String, IElement> elements)
    {
        m_configID = configID;
        m_elements = elements;
    }

    public IElement getConfiguration(boolean lateConfig)
    {
        return getConfiguration(m_configID, lateConfig);
    }

    public IElement getConfiguration(String configID, boolean lateConfig)
    {
        return m_elements.get(configID);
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
