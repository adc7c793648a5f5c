/*
 * Stand-in for the management container (outside code): does the container's
 * part in starting the broker and no more. It reads the settings file given
 * as its argument, builds the component context, and creates and starts the
 * broker component; a stop (Ctrl-C or a TERM signal) stops the component.
 * While the broker runs it looks at the file's modification time each
 * second, and hands a changed file to the context's update.
 *
 * The settings file is a properties file. A key without a dot is an
 * attribute of the broker's own configuration element; a key element.name
 * is the attribute name of the configuration element element (an
 * acceptor's, for instance), and element.set.name the attribute name of its
 * nested attribute set set. true and false become Booleans, a PASSWORD its
 * test pattern, a CLASSPATH a list of its comma separated entries, a
 * WEIGHT an Integer. The
 * broker's ACCEPTORS (a comma separated list of element names) becomes the
 * reference CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF to the
 * element broker.ACCEPTORS, whose set ACCEPTORS holds a reference to each;
 * the broker's USERS, GROUPS, ACLS, QOPS, AUTH_SPI, LG and QUEUES make the elements
 * they name elements of that kind. The broker's sets PUBSUB_PARAMETERS and
 * SECURITY_PARAMETERS are there, empty if the file sets nothing in them.
 */
package com.bradetec.mf.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.bradetec.mf.common.config.Reference;
import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.ProgressPasswordUser;

public final class Launcher
{
    /** The name under which the broker's own settings are held. */
    public static final String BROKER_CONFIG_ID = "broker";

    /** The name of the element that lists the broker's acceptors. */
    public static final String ACCEPTORS_CONFIG_ID = BROKER_CONFIG_ID + ".ACCEPTORS";

    private static final String[] KINDS = {"USERS", "GROUPS", "ACLS", "QOPS", "AUTH_SPI", "LG", "QUEUES"};

    private Launcher()
    {
    }

    /**
     * Builds the context that holds the configuration elements of the given
     * settings.
     */
    public static ComponentContext createContext(Properties settings)
    {
        return new ComponentContext(BROKER_CONFIG_ID, createElements(settings));
    }

    /**
     * The configuration elements of the given settings, by name.
     */
    static Map<String, ConfigElement> createElements(Properties settings)
    {
        HashMap<String, ConfigElement> elements = new HashMap<String, ConfigElement>();
        element(elements, BROKER_CONFIG_ID);
        for (String key : settings.stringPropertyNames())
        {
            String[] path = (key.indexOf('.') < 0 ? BROKER_CONFIG_ID + "." + key : key).split("\\.");
            ConfigElement.AttributeSet set = element(elements, path[0]).getAttributes();
            for (int i = 1; i < path.length - 1; i++)
                set = set.getSet(path[i]);
            String name = path[path.length - 1];
            String value = settings.getProperty(key).trim();
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                set.getAttributes().put(name, Boolean.valueOf(value));
            else if (name.equals("PASSWORD"))
                set.getAttributes().put(name, new ProgressPasswordUser(path[0], value).getTestPattern());
            else if (name.equals("WEIGHT"))
                set.getAttributes().put(name, Integer.valueOf(value));
            else if (name.equals("CLASSPATH"))
                set.getAttributes().put(name, new ConfigElement.AttributeList(list(value)));
            else
                set.getAttributes().put(name, value);
        }
        for (int i = 0; i < KINDS.length; i++)
        {
            String[] names = list(settings.getProperty(KINDS[i]));
            for (int j = 0; j < names.length; j++)
                element(elements, names[j]).setType(KINDS[i]);
        }
        ConfigElement.AttributeSet broker = elements.get(BROKER_CONFIG_ID).getAttributes();
        broker.getAttributes().remove("ACCEPTORS");
        broker.getSet("PUBSUB_PARAMETERS");
        broker.getSet("SECURITY_PARAMETERS");
        broker.getSet("CONFIG_ELEMENT_REFERENCES").getAttributes().put("ACCEPTOR_CONFIG_ELEMENT_REF", new Reference(ACCEPTORS_CONFIG_ID));
        ConfigElement.AttributeSet acceptors = element(elements, ACCEPTORS_CONFIG_ID).getAttributes().getSet("ACCEPTORS");
        String[] names = list(settings.getProperty("ACCEPTORS"));
        for (int i = 0; i < names.length; i++)
            acceptors.getAttributes().put(names[i], new Reference(names[i]));
        return elements;
    }

    private static ConfigElement element(HashMap<String, ConfigElement> elements, String name)
    {
        if (!elements.containsKey(name))
            elements.put(name, new ConfigElement(name));
        return elements.get(name);
    }

    /** The entries of a comma separated list. */
    private static String[] list(String value)
    {
        return value == null || value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    private static Properties load(File file) throws IOException
    {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            settings.load(in);
        }
        finally
        {
            in.close();
        }
        return settings;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: Launcher <settings file>");
            System.exit(2);
        }
        File file = new File(args[0]);
        long modified = file.lastModified();
        ComponentContext context = createContext(load(file));
        final BrokerComponent component = new BrokerComponent();
        component.init(context);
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
        while (true)
        {
            Thread.sleep(1000);
            if (file.lastModified() == modified)
                continue;
            modified = file.lastModified();
            try
            {
                context.update(load(file));
            }
            catch (IOException e)
            {
                context.logMessage("Cannot read " + file, e, 2);
            }
        }
    }
}
