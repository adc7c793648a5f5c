package progress.message.broker;

import java.io.IOException;
import java.util.ArrayList;

import progress.message.msg.IMgram;
import progress.message.zclient.ClientSender;

/**
 * Writes the replies and deliveries of the clients of an AgentConnection:
 * the replies in their order, then the deliveries that the client contexts
 * it serves give, taking the contexts in turn.
 */
public class AgentSender extends ClientSender
{
    protected AgentConnection m_connection;

    private final ArrayList<ClientContext> m_contexts = new ArrayList<ClientContext>();
    private int m_next = 0;

    public AgentSender(String threadNamePrefix, AgentConnection connection) throws IOException
    {
        super(threadNamePrefix, connection.getSocket());
        m_connection = connection;
    }

    /** cc delivers over this sender from now on. */
    void addContext(ClientContext cc)
    {
        synchronized (m_contexts)
        {
            m_contexts.add(cc);
        }
        notifySender();
    }

    void removeContext(ClientContext cc)
    {
        synchronized (m_contexts)
        {
            m_contexts.remove(cc);
        }
    }

    /**
     * Readies the protection of the bodies it sends with sessionKey, which
     * the connect of this wire never agrees (ClientSecurityContext.getSessionKey):
     * there is nothing to ready.
     */
    public void initMessageProtection(byte[] sessionKey)
    {
    }

    protected IMgram nextDelivery()
    {
        ClientContext[] contexts;
        synchronized (m_contexts)
        {
            contexts = m_contexts.toArray(new ClientContext[m_contexts.size()]);
        }
        for (int i = 0; i < contexts.length; i++)
        {
            int next = (m_next + i) % contexts.length;
            IMgram m = contexts[next].nextDelivery();
            if (m != null)
            {
                m_next = next + 1;
                return m;
            }
        }
        return null;
    }

    protected void fatalError()
    {
        m_connection.close();
    }
}
