/*
 * Builds JMS topics by name as the library's own Topic class; the private constructor keeps it
 * static-only.
 */
package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Makes destinations by name.
 */
public final class DestinationFactory
{
    private DestinationFactory()
    {
    }

    public static Topic createTopic(String name) throws JMSException
    {
        return new progress.message.jimpl.Topic(name);
    }
}
