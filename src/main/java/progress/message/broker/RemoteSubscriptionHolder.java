package progress.message.broker;

/**
 * A global subscription rule of the settings: the subscriptions of this
 * broker's clients to a topic it covers go to the routing nodes it names,
 * # for all.
 */
public final class RemoteSubscriptionHolder
{
    private final String m_topic;
    private final String[] m_nodes;

    public RemoteSubscriptionHolder(String topic, String[] nodes)
    {
        m_topic = topic;
        m_nodes = nodes;
    }

    public String getTopic()
    {
        return m_topic;
    }

    public String[] getNodes()
    {
        return m_nodes;
    }
}
