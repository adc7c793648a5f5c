package progress.message.broker;

/**
 * A client's connection to the broker, accepted by one of its acceptors.
 */
public abstract class AgentConnection
{
    private Acceptor m_acceptor;

    public String getAcceptorName()
    {
        return m_acceptor == null ? null : m_acceptor.getAcceptorName();
    }
}
