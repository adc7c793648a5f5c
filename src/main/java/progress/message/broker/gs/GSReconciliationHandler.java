/*
 * Brings one remote broker's global subscriptions here in line with a list it sent: its home node
 * and broker, then a count of topics, each with a virtual clock. Each listed topic is subscribed
 * for that broker's client context, waiting for the flush. Subscriptions of that client that the
 * list does not name are removed. Topics refused with a general exception are sent back to the
 * home node. reconcile takes its input as a DataInput, so a subclass can call it several times to
 * read several lists from one payload.
 */
package progress.message.broker.gs;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.UnsubscribeEvt;
import progress.message.client.EGeneralException;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Takes the list of the global subscriptions that a home broker wants here
 * (globalReconcile as its routing connection comes up, the console's
 * globalAdminReconcile): the client context of that broker gets the
 * subscriptions it lacks, and loses those not listed; the topics refused
 * go back to the home node on globalReconcileRejects.
 */
class GSReconciliationHandler extends DebugObject implements IMessageHandler
{
    protected final AgentRegistrar m_reg;
    protected final GSManager m_manager;
    protected final GSTransport m_transport;

    GSReconciliationHandler(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport)
    {
        super("GSReconciliationHandler");
        m_reg = reg;
        m_manager = gsMgr;
        m_transport = gstport;
    }

    public void handleMessage(Session s, Envelope env)
    {
        // While the broker is not active, the list is dropped rather than queued.
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;
        try
        {
            reconcile(env, env.getMgram().getPayloadInputStreamHandle());
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /** Reads one list from in, and reconciles with it. */
    void reconcile(Envelope env, DataInput in) throws IOException, InterruptedException
    {
        String node = in.readUTF();
        String broker = in.readUTF();
        long id = m_reg.getRouterManager().getRemoteBrokerGSClientID(node, broker);
        // The id must be registered with the manager and connected before the subscribes below act
        // on it.
        m_manager.createRemoteBrokerCC(node, broker);
        HashSet<String> listed = new HashSet<String>();
        ArrayList<String> rejects = new ArrayList<String>();
        for (int i = in.readInt(); i > 0; i--)
        {
            String topic = in.readUTF();
            GSVirtualClock vc = GSVirtualClock.unserialize(in);
            // A topic counts as listed even if its subscribe is refused or its clock is stale, so
            // the removal pass below keeps any existing subscription to it.
            listed.add(topic);
            try
            {
                m_reg.subscribeAndWaitForFlush(new GSReconcileSubscribeEvt(env, id, new Subject(topic), m_manager.getLabel(), new String[0], true, vc),
                                               true, true, null);
            }
            catch (EOldVirtualClockException e)
            {
                // a later request on it was applied
            }
            catch (EGeneralException e)
            {
                // A stale clock is caught by the clause above and is not reported back; only other
                // general failures end up in the rejects.
                rejects.add(topic);
            }
        }
        // The loop runs over a copy of the key set because unsubscribing inside it may change the
        // client's subscriptions.
        for (Iterator it = new ArrayList(m_reg.getClient(id).getSubscriptions().keySet()).iterator(); it.hasNext(); )
        {
            ISubject subject = (ISubject) it.next();
            if (!listed.contains(subject.getSubjectString()))
                m_reg.unsubscribe(new UnsubscribeEvt(env, id, subject, null));
        }
        if (DEBUG)
            debug(node + "::" + broker + " reconciled: " + listed + ", refused " + rejects);
        // Nothing is sent when every topic was accepted.
        if (rejects.isEmpty())
            return;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The reply names this broker's own node and broker, then the count and each refused topic
        // in the order they arrived.
        out.writeUTF(Config.ROUTING_NODE_NAME);
        out.writeUTF(Config.BROKER_NAME);
        out.writeInt(rejects.size());
        for (int i = 0; i < rejects.size(); i++)
            out.writeUTF(rejects.get(i));
        m_transport.send(node, "globalReconcileRejects", bytes.toByteArray());
    }
}
