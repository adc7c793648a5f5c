/*
 * Stand-in for the management container (outside code): does the container's
 * part in starting the broker and no more. It reads the settings file given
 * as its argument, builds the component context, and creates and starts the
 * broker component; a stop (Ctrl-C or a TERM signal) stops the component.
 *
 * The settings file is a properties file. A key without a dot is an
 * attribute of the broker's own configuration element; a key element.name
 * is the attribute name of the configuration element element (an
 * acceptor's, for instance).
 */
package com.bradetec.mf.container;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mq.components.BrokerComponent;

public final class Launcher
{
    /** The name under which the broker's own settings are held. */
    public static final String BROKER_CONFIG_ID = "broker";

    private Launcher()
    {
    }

    /**
     * Builds the context that holds the configuration elements of the given
     * settings.
     */
    public static ComponentContext createContext(Properties settings)
    {
        HashMap<String, HashMap<String, String>> attributes = new HashMap<String, HashMap<String, String>>();
        attributes.put(BROKER_CONFIG_ID, new HashMap<String, String>());
        for (String key : settings.stringPropertyNames())
        {
            int dot = key.indexOf('.');
            String element = dot < 0 ? BROKER_CONFIG_ID : key.substring(0, dot);
            if (!attributes.containsKey(element))
                attributes.put(element, new HashMap<String, String>());
            attributes.get(element).put(key.substring(dot + 1), settings.getProperty(key));
        }
        HashMap<String, IElement> elements = new HashMap<String, IElement>();
        for (String element : attributes.keySet())
            elements.put(element, new ConfigElement(attributes.get(element)));
        return new ComponentContext(BROKER_CONFIG_ID, elements);
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: Launcher <settings file>");
            System.exit(2);
        }
        Properties settings = new Properties();
        InputStream in = new FileInputStream(args[0]);
        try
        {
            settings.load(in);
        }
        finally
        {
            in.close();
        }
        final BrokerComponent component = new BrokerComponent();
        component.init(createContext(settings));
        Runtime.getRuntime().addShutdownHook(new Thread("BrokerShutdown")
        {
            public void run()
            {
                try
                {
                    component.stop();
                }
                catch (InterruptedException e)
                {
                    // the process ends anyway
                }
            }
        });
        component.start();
    }
}
