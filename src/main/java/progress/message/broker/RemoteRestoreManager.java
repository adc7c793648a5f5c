package progress.message.broker;

import java.io.IOException;
import java.util.Iterator;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugThread;

/**
 * Restores to the neighbor a durable subscription is now active on what
 * this broker held for it, as the neighbor starts its delivery
 * (CWADSMessageHandler.CWADS_STARTDELIVERY): each stored message goes there
 * (InterbrokerHook.sendCWADSMessage) and leaves the store here; then the
 * neighbor hears that the delivery finished.
 */
public final class RemoteRestoreManager
{
    private final AgentRegistrar m_reg;

    RemoteRestoreManager(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /** Restores to the neighbor the durable subscription cc is active on, on a thread of its own. */
    public void enqueueRemoteRestore(final IClientContext cc)
    {
        DebugThread t = new DebugThread("RemoteRestore " + cc.getId())
        {
            public void threadMain()
            {
                restore(cc);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    void restore(IClientContext cc)
    {
        IClientContext active = cc.getCWADSActiveBroker();
        if (active == null || !active.isInterbroker())
            return;
        BrokerDatabase db = m_reg.getBrokerDatabase();
        DurableCCTracker tracker = ((ClientContext) cc).getTracker();
        for (Iterator it = db.getMsgs(cc.getId()).iterator(); it.hasNext(); )
        {
            IDbUndelData d = (IDbUndelData) it.next();
            IMgram m = db.getMgram(null, d.getDbRef(), 0, 0, null);
            if (m == null)
                continue;
            if (!send(active, cc, m))
            {
                BrokerComponent.logMessage("Remote restore of " + cc + " to " + active + " stopped", BrokerComponent.getLevelWarning());
                return;
            }
            m_reg.getLogManager().addEvent(new MsgDeliveredEvt(d.getMessageId()), true);
            m_reg.getMsgSaver().deleteMsg(cc, d.getMessageId(), d.getMessageSize(), false, true);
            if (tracker != null)
                tracker.messageDeleted(d.getMessageSize(), d.getMessageId());
        }
        active.sendThrough(MgramFactory.getMgramFactory().buildDeliveryFinished(cc.getId()));
    }

    private static boolean send(IClientContext active, IClientContext cc, IMgram m)
    {
        try
        {
            return InterbrokerHook.sendCWADSMessage(active.getId(), cc.getId(), m);
        }
        catch (IOException e)
        {
            BrokerComponent.logMessage(e, BrokerComponent.getLevelWarning());
            return false;
        }
    }
}
