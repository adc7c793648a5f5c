package progress.message.jimpl;

/**
 * A JMS queue, by its name.
 */
public class Queue implements javax.jms.Queue
{
    private final String m_name;

    /**
     * @param global whether it is a queue that clients of every broker
     *        reach; no effect here, where the broker's queues are its own
     */
    public Queue(String name, boolean global)
    {
        m_name = name;
    }

    public String getQueueName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
