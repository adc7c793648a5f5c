package progress.message.broker;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.broker.durable.DurableBrowser;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.client.EGeneralException;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.Envelope;

/**
 * The durable subscriptions as management works on them: browsers of their
 * stored messages (DurableCCTracker), getting, searching and removing one
 * message, and trims.
 */
public final class DurableManager
{
    private final AgentRegistrar m_reg;
    private final AtomicLong m_nextBrowser = new AtomicLong(1);

    DurableManager(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /** The durable subscriptions' client contexts. */
    public Collection getAllDurableCCs()
    {
        return m_reg.getDurableContexts();
    }

    /** @exception EDurableOperationException 4 if clientId is no durable subscription */
    private ClientContext durable(long clientId)
    {
        ClientContext cc = m_reg.findContext(clientId);
        if (cc == null || cc.getTracker() == null)
            throw new EDurableOperationException(4);
        return cc;
    }

    /**
     * Opens a browser of the messages of the durable subscription clientId.
     *
     * @return the name it is reserved under
     * @exception EDurableOperationException 2 while the subscription is connected
     */
    public String reserveBrowser(long clientId, boolean isLocal)
    {
        String tracking = "browser" + m_nextBrowser.getAndIncrement();
        durable(clientId).getTracker().createBrowser(tracking, clientId, isLocal);
        return tracking;
    }

    public Collection browse(long clientId, String tracking, int maxMessages) throws InterruptedException
    {
        return durable(clientId).getTracker().browse(tracking, maxMessages);
    }

    public void unreserveBrowser(String tracking, long clientId)
    {
        durable(clientId).getTracker().destroyBrowser(tracking);
    }

    public void setBrowserInactivityTimeout(String tracking, long clientId, int timeout)
    {
        durable(clientId).getTracker().setBrowseInactivityTimeout(tracking, timeout);
    }

    /**
     * Removes the messages stored for the durable subscription clientId at
     * or before dateTime (ms since the epoch); it is logged first
     * (DurableTrimEvt). A trim of the subscription under way ends first.
     */
    public void trimMessages(long clientId, long dateTime)
    {
        ClientContext cc = durable(clientId);
        DurableTrimOp op = new DurableTrimOp(cc.toString(), dateTime);
        cc.getTracker().setSubscriptionTrimInProgress(true, op);
        try
        {
            m_reg.getLogManager().addEvent(new DurableTrimEvt(clientId, dateTime), true);
            op.setRemoved(m_reg.getDeleteSubscriptionManager().trim(clientId, dateTime));
        }
        finally
        {
            cc.getTracker().setSubscriptionTrimInProgress(false, op);
        }
    }

    /**
     * The message jmsMessageID (without "ID:") stored for the durable
     * subscription clientId.
     *
     * @param originationBroker the broker it was published on; each message here is this broker's
     * @exception EGeneralException if there is none
     */
    public IMgram getMgram(String jmsMessageID, long clientId, String originationBroker)
    {
        IDbUndelData d = find(jmsMessageID, clientId);
        return m_reg.getBrokerDatabase().getMgram(null, d.getDbRef(), 0, 0, null);
    }

    /** The header of the message jmsMessageID stored for clientId, or null if there is none. */
    public IDurableHeaderInfo search(String jmsMessageID, long clientId, String originationBroker)
    {
        try
        {
            IDbUndelData d = find(jmsMessageID, clientId);
            return DurableBrowser.headerInfo(m_reg.getBrokerDatabase().getMgram(null, d.getDbRef(), 0, 0, null), d.getMessageSize());
        }
        catch (EDurableOperationException e)
        {
            throw e;
        }
        catch (EGeneralException e)
        {
            return null;
        }
    }

    /** Removes the message jmsMessageID stored for clientId, as if it was delivered (MsgDeliveredEvt). */
    public void remove(String jmsMessageID, long clientId, String originationBroker)
    {
        ClientContext cc = durable(clientId);
        IDbUndelData d = find(jmsMessageID, clientId);
        m_reg.getLogManager().addEvent(new MsgDeliveredEvt(d.getMessageId()), true);
        m_reg.getMsgSaver().deleteMsg(cc, d.getMessageId(), d.getMessageSize(), false, true);
        cc.getTracker().messageDeleted(d.getMessageSize(), d.getMessageId());
    }

    private IDbUndelData find(String jmsMessageID, long clientId)
    {
        durable(clientId);
        BrokerDatabase db = m_reg.getBrokerDatabase();
        for (Iterator it = db.getMsgs(clientId).iterator(); it.hasNext(); )
        {
            IDbUndelData d = (IDbUndelData) it.next();
            IMgram m = db.getMgram(null, d.getDbRef(), 0, 0, null);
            if (m != null && Envelope.getMessageID(m).substring(3).equals(jmsMessageID))
                return d;
        }
        throw new EGeneralException(-1, prMessageFormat.format(prAccessor.getString("NO_DURABLE_MESSAGE"),
                                                               new Object[] {clientId, jmsMessageID}));
    }
}
