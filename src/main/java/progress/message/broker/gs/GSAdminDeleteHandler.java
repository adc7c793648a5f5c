/*
 * Removes one remote broker's global subscription when asked. The payload names a home node, its
 * broker and a topic. The node and broker pair maps to that broker's client id here, and that
 * client is unsubscribed from the topic. A client that is not registered is ignored, and other
 * failures are logged as warnings.
 */
package progress.message.broker.gs;

import java.io.DataInput;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.UnsubscribeEvt;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Deletes a global subscription held here, as the console asks
 * (globalAdminDelete): the home node and broker, and the topic.
 */
class GSAdminDeleteHandler implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    GSAdminDeleteHandler(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;
        try
        {
            DataInput in = env.getMgram().getPayloadInputStreamHandle();
            // Java evaluates arguments left to right, so the payload must hold the node before the
            // broker, with the topic read after both.
            long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(in.readUTF(), in.readUTF());
            m_reg.unsubscribe(new UnsubscribeEvt(env, id, new Subject(in.readUTF()), null));
        }
        catch (EClientNotRegistered e)
        {
            // no subscription of that broker here
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
}
