package progress.message.broker;

import java.io.IOException;

import progress.message.zclient.ClientSender;

/**
 * Writes the replies and deliveries of the clients of an AgentConnection.
 */
public class AgentSender extends ClientSender
{
    protected AgentConnection m_connection;

    public AgentSender(String threadNamePrefix, AgentConnection connection) throws IOException
    {
        super(threadNamePrefix, connection.getSocket());
        m_connection = connection;
    }

    protected void fatalError()
    {
        m_connection.close();
    }
}
