/*
 * Stand-in for the management container's naming and file stores (outside
 * code): the queues and topics bound to JNDI names, and the files of a
 * directory, that the settings file gives in the element CONTAINER (its
 * sets QUEUES and TOPICS, each a JNDI name to a queue or topic name, and
 * FILES_DIR).
 */
package com.bradetec.mf.container;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.jms.Destination;
import javax.jms.JMSException;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;

import progress.message.jclient.DestinationFactory;
import progress.message.jimpl.Queue;

public final class Stores
{
    private static final String CONFIG_ID = "CONTAINER";

    private Stores()
    {
    }

    private static IAttributeSet attributes(IComponentContext context)
    {
        IElement element = context.getConfiguration(CONFIG_ID, false);
        return element == null ? null : element.getAttributes();
    }

    private static String entry(IAttributeSet attrs, String set, String name)
    {
        IAttributeSet names = attrs == null ? null : (IAttributeSet) attrs.getAttribute(set);
        return names == null ? null : (String) names.getAttribute(name);
    }

    /** The queue or topic bound to name, or null. */
    public static Destination lookup(IComponentContext context, String name) throws JMSException
    {
        IAttributeSet attrs = attributes(context);
        String queue = entry(attrs, "QUEUES", name);
        if (queue != null)
            return new Queue(queue, true);
        String topic = entry(attrs, "TOPICS", name);
        return topic == null ? null : DestinationFactory.createTopic(topic);
    }

    /**
     * Opens the file at path in the directory FILES_DIR.
     *
     * @exception FileNotFoundException if there is none
     */
    public static InputStream openFile(IComponentContext context, String path) throws FileNotFoundException
    {
        IAttributeSet attrs = attributes(context);
        String dir = attrs == null ? null : (String) attrs.getAttribute("FILES_DIR");
        if (dir == null)
            throw new FileNotFoundException(path);
        return new FileInputStream(new File(dir, path));
    }
}
