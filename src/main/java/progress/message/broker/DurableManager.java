package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.DurableBrowser;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.client.EGeneralException;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * The durable subscriptions as management works on them: browsers of their
 * stored messages (DurableCCTracker), getting, searching and removing one
 * message, and trims; and the requests about them to the neighbors of the
 * collective, a list transfer (CWADSListXferOp) or a ping (CWADSPingOp),
 * with their answers.
 */
public final class DurableManager implements IMessageHandler
{
    /** How long a request to a neighbor waits for its reply (ms). */
    private static final int CWADS_REQUEST_TIMEOUT = 30000;

    private final AgentRegistrar m_reg;
    private final AtomicLong m_nextBrowser = new AtomicLong(1);
    private final AtomicLong m_nextRequest = new AtomicLong(1);
    // request id -> its reply, null until it comes
    private final HashMap<Long, Object> m_replies = new HashMap<Long, Object>();
    // request id -> its kind (CWADSListXferOp.REQUEST or CWADSPingOp.REQUEST)
    private final HashMap<Long, Byte> m_kinds = new HashMap<Long, Byte>();

    DurableManager(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /** The durable subscriptions' client contexts. */
    public Collection getAllDurableCCs()
    {
        return m_reg.getDurableContexts();
    }

    /**
     * Sends request to the neighbor brokerUid and waits for its reply.
     *
     * @return the reply (CWADSListXferReplyOp or CWADSPingReplyOp), or null
     *         if it could not be sent or none came in time
     */
    public Collection performCWADSRequest(String brokerUid, IMgram request) throws InterruptedException, IOException
    {
        long id = m_nextRequest.getAndIncrement();
        byte[] body = request.getBody();
        Message msg = new Message();
        msg.writeLong(id);
        msg.write(body);
        synchronized (m_replies)
        {
            m_kinds.put(id, body[0]);
        }
        try
        {
            if (!InterbrokerHook.sendCWADSRequest(AddrUtil.stringToClientId(brokerUid, "Broker"), msg))
                return null;
            long end = System.currentTimeMillis() + CWADS_REQUEST_TIMEOUT;
            synchronized (m_replies)
            {
                for (long left; m_replies.get(id) == null && (left = end - System.currentTimeMillis()) > 0; )
                    m_replies.wait(left);
                return m_replies.get(id) == null ? null : Collections.singletonList(m_replies.get(id));
            }
        }
        finally
        {
            synchronized (m_replies)
            {
                m_kinds.remove(id);
                m_replies.remove(id);
            }
        }
    }

    /**
     * The answer to reply, the request id and then the request that a
     * neighbor sent (performCWADSRequest): the id, then a list transfer's
     * reply or a ping's.
     */
    public Message answerCWADSRequest(Message request) throws IOException
    {
        Message reply = new Message();
        reply.writeLong(request.readLong());
        if (request.readByte() == CWADSListXferOp.REQUEST)
            m_reg.getCWADSMsgHandler().handleCWADSListXferOp(new CWADSListXferOp(request)).writeTo(reply);
        else
            CWADSPingReplyOp.writeTo(reply, m_reg.findContext(new CWADSPingOp(request).getId()));
        return reply;
    }

    /**
     * A neighbor's request (answered to it), its reply to one of this
     * broker's, or a message it held for a durable subscription active here
     * (RemoteRestoreManager), on the admin connection.
     */
    public void handleMessage(Session s, Envelope envelope)
    {
        String subject = envelope.getMessage().getSubject().getSubjectString();
        Message msg = envelope.getMessage();
        try
        {
            if (subject.endsWith(".CWADSRequest"))
                InterbrokerHook.sendCWADSReply(envelope.getMgram().getBrokerHandle().getSenderID(), answerCWADSRequest(msg));
            else if (subject.endsWith(".CWADSReply"))
                handleCWADSReply(msg);
            else if (subject.endsWith(".CWADSMessage"))
            {
                long id = msg.readLong();
                byte[] bytes = new byte[msg.readInt()];
                msg.read(bytes);
                ClientContext cc = m_reg.findContext(id);
                if (cc != null)
                    m_reg.deliverRestored(cc, MgramSerializer.getMgramSerializer().unserialize(new ByteArrayInputStream(bytes)));
            }
        }
        catch (IOException | EMgramFormatError e)
        {
            BrokerComponent.logMessage(e, BrokerComponent.getLevelWarning());
        }
    }

    /** The answer of a neighbor to a request of performCWADSRequest (answerCWADSRequest) came. */
    public void handleCWADSReply(Message reply) throws IOException
    {
        long id = reply.readLong();
        synchronized (m_replies)
        {
            Byte kind = m_kinds.get(id);
            if (kind == null)
                return;
            m_replies.put(id, kind == CWADSListXferOp.REQUEST ? new CWADSListXferReplyOp(reply) : new CWADSPingReplyOp(reply));
            m_replies.notifyAll();
        }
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
