package progress.message.broker.gs;

import java.io.DataInput;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.zclient.Envelope;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Takes the subscriptions of remote brokers that a neighbour of the
 * collective holds (globalIBReconcile, as it connects): a reconcile list
 * for each of those brokers.
 */
class GSIBReconciliationHandler extends GSReconciliationHandler
{
    GSIBReconciliationHandler(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport)
    {
        super(reg, gsMgr, gstport);
    }

    public void handleMessage(Session s, Envelope env)
    {
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;
        try
        {
            DataInput in = env.getMgram().getPayloadInputStreamHandle();
            for (int i = in.readInt(); i > 0; i--)
                reconcile(env, in);
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
}
