/*
 * Reads a reconcile-rejects payload as the node name, the broker name, an int count and then that
 * many topic strings, and logs one warning per topic. Any failure while reading is logged as a
 * warning instead of thrown; the constructor keeps none of its arguments.
 */
package progress.message.broker.gs;

import java.io.DataInput;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.prAccessor;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Logs the topics of this broker's list that a node refused in a
 * reconcile (globalReconcileRejects).
 */
class GSReconciliationRejectsHandler implements IMessageHandler
{
    GSReconciliationRejectsHandler(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport)
    {
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            DataInput in = env.getMgram().getPayloadInputStreamHandle();
            String node = in.readUTF();
            String broker = in.readUTF();
            // A count of zero or below logs nothing; each pass reads the next topic, so a payload
            // cut short ends in the catch, after the topics already read have been logged.
            for (int i = in.readInt(); i > 0; i--)
                SessionConfig.logMessage(prMessageFormat.format(prAccessor.getString("GS_REJECTED"), new Object[] {node, broker, in.readUTF()}),
                                         SessionConfig.getLevelWarning());
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
}
