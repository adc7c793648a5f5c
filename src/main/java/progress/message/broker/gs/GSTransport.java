package progress.message.broker.gs;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IRemoteBroker;
import progress.message.gr.RemoteBroker;
import progress.message.zclient.Message;

/**
 * Sends the global subscription requests of this broker to other nodes: to
 * the subject $ISYS.GSA.name of the node's broker, on the routing connection
 * to it.
 */
public class GSTransport
{
    public static final String PREFIX = "$ISYS.GSA.";

    private final AgentRegistrar m_reg;

    public GSTransport(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * Sends body to $ISYS.GSA.name at the node, after what was sent to it
     * before. If the routing connection to it is down then, it is not sent,
     * and the connection is made: the reconcile then sends what it should
     * have carried.
     */
    public void send(String node, String name, byte[] body)
    {
        IRemoteBroker irb = m_reg.getRouterManager().getRemoteBroker(node);
        if (!(irb instanceof RemoteBroker) || irb.isHttp())
            return;
        Message m = new Message(PREFIX + name);
        m.setBody(body);
        ((RemoteBroker) irb).publish(m);
    }
}
