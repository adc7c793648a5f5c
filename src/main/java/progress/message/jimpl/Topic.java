package progress.message.jimpl;

/**
 * A JMS topic: a subject whose levels are separated by '.'.
 */
public class Topic implements javax.jms.Topic
{
    private String m_name;

    public Topic(String name)
    {
        m_name = name;
    }

    public String getTopicName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
