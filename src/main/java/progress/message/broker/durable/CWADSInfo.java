/*
 * Holds the state of one durable subscription for exchange between brokers. It is built either
 * from a client context and its BrokerSubscription, or by loadFromRequest or loadFromMgram from a
 * message that serializeInfo wrote. The context constructor copies the subscription's settings and
 * turns the context's active, previous and restoring broker contexts into user/app id pairs or a
 * client id, with CWADS_INACTIVE or -1 for none. serializeInfo and loadFromRequest move the same
 * 22 fields in the same order, so a field added must go into both at the same place. setType is
 * the only setter.
 */
package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.AddrUtil;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.CWADSMessageHandler;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * One durable subscription as this broker tells the others of its
 * collective (ICWADSInfo), taken from its client context or read from a
 * message; this broker, in the active, previous and restoring slots, is
 * Config.BROKER_UID with app id "Broker".
 */
public class CWADSInfo implements ICWADSInfo
{
    /**
     * Paired with Config.BROKER_UID to name this broker, both in the broker slots and in the
     * client id computed from them.
     */
    private static final String BROKER_APPID = "Broker";

    /**
     * Message kind set through setType; it stays 0 for an info built from a context until then.
     */
    private int m_type;
    private long m_id;
    private String m_uid;
    private String m_appid;
    private String m_subject;
    private String m_selector;
    private boolean m_selectorAtBroker;
    /**
     * Never replaced: the constructors and loadFromRequest set its attributes in place, and
     * getLabel hands out this same instance.
     */
    private final Label m_label = new Label();
    private long m_tte;
    private long m_timestamp;
    private boolean m_durableSMO;
    private boolean m_resumable;
    /**
     * Stays -1 when the durable's context is not connected or not registered.
     */
    private long m_rootClientId = -1;
    /**
     * These defaults stand until the context constructor or loadFromRequest overwrites them.
     */
    private String m_activeUid = CWADSMessageHandler.CWADS_INACTIVE;
    private String m_activeAppid = CWADSMessageHandler.CWADS_INACTIVE;
    private String m_previousUid = CWADSMessageHandler.CWADS_INACTIVE;
    private String m_previousAppid = CWADSMessageHandler.CWADS_INACTIVE;
    private long m_restoringBrokerId = -1;
    /**
     * A locally built info keeps these defaults, so when serialized it names this broker as
     * sender; loadFromRequest replaces them with the writer's values.
     */
    private String m_senderUid = Config.BROKER_UID;
    private String m_senderAppid = BROKER_APPID;

    public CWADSInfo()
    {
    }

    /** @exception ESubscriptionNotFound if cc holds no durable subscription */
    public CWADSInfo(IClientContext cc)
    {
        this(cc, cc.getDurableBrokerSubscription());
    }

    /** @exception ESubscriptionNotFound if sub is null */
    public CWADSInfo(IClientContext cc, BrokerSubscription sub)
    {
        if (sub == null)
            throw new ESubscriptionNotFound(cc.toString());
        // The context's id is what calcTargetClientId returns; uid, subject, selector, expiry and
        // creation time come from the subscription.
        m_id = cc.getId();
        m_uid = sub.getUid();
        m_appid = cc.getAppid();
        m_subject = sub.getSubject();
        m_selector = sub.getSelectorString();
        m_selectorAtBroker = sub.getSelectorAtBroker();
        // Only persistence, guarantee and priority are copied, matching the three label values
        // serializeInfo writes.
        m_label.setPersistent(sub.getLabel().isPersistent());
        m_label.setGuaranteed(sub.getLabel().isGuaranteed());
        m_label.setPriority(sub.getLabel().getPriority());
        m_tte = sub.getTTE();
        m_timestamp = sub.getCreationTime();
        m_durableSMO = sub.getDurableStrictMessageOrder();
        m_resumable = cc.isResumable();
        try
        {
            // A context that is not connected gives -1 at once; getRootId may still throw
            // EClientNotRegistered, which also leaves -1.
            m_rootClientId = cc.isConnected() ? cc.getRootId() : -1;
        }
        catch (EClientNotRegistered e)
        {
            m_rootClientId = -1;
        }
        String[] active = uidAppid(cc, cc.getCWADSActiveBroker());
        m_activeUid = active[0];
        m_activeAppid = active[1];
        String[] previous = uidAppid(cc, cc.getCWADSPreviousBroker());
        m_previousUid = previous[0];
        m_previousAppid = previous[1];
        IClientContext restoring = cc.getCWADSRestoringBroker();
        // Three cases: no restoring broker gives -1; the durable's own context gives this broker's
        // id, the same value calcSenderClientId yields for the default sender; any other context
        // gives its getId().
        m_restoringBrokerId = restoring == null ? -1 : restoring == cc ? AddrUtil.stringToClientId(Config.BROKER_UID, BROKER_APPID)
                                                                      : restoring.getId();
    }

    /** The user and app id of the broker, this one for the durable's own context, CWADS_INACTIVE for none. */
    private static String[] uidAppid(IClientContext durable, IClientContext broker)
    {
        // Null means no broker holds that slot.
        if (broker == null)
            return new String[] {CWADSMessageHandler.CWADS_INACTIVE, CWADSMessageHandler.CWADS_INACTIVE};
        // A context that is not interbroker, such as the durable's own, stands for this broker; an
        // interbroker context gives its own user and app id.
        if (!broker.isInterbroker())
            return new String[] {Config.BROKER_UID, BROKER_APPID};
        return new String[] {broker.getUid(), broker.getAppid()};
    }

    /** Reads it from req, as serializeInfo wrote it. */
    public void loadFromRequest(Message req) throws IOException
    {
        // Reads the 22 fields in exactly serializeInfo's order and types; a mismatch shifts every
        // later field.
        m_type = req.readInt();
        m_id = req.readLong();
        m_uid = req.readUTF();
        m_appid = req.readUTF();
        m_subject = req.readUTF();
        m_selector = req.readUTF();
        m_selectorAtBroker = req.readBoolean();
        m_label.setPersistent(req.readBoolean());
        m_label.setGuaranteed(req.readBoolean());
        m_label.setPriority(req.readInt());
        m_tte = req.readLong();
        m_timestamp = req.readLong();
        m_durableSMO = req.readBoolean();
        m_resumable = req.readBoolean();
        m_rootClientId = req.readLong();
        m_activeUid = req.readUTF();
        m_activeAppid = req.readUTF();
        m_previousUid = req.readUTF();
        m_previousAppid = req.readUTF();
        m_restoringBrokerId = req.readLong();
        m_senderUid = req.readUTF();
        m_senderAppid = req.readUTF();
    }

    /** Reads it from the body of m, as serializeInfo wrote it. */
    public void loadFromMgram(IMgram m) throws IOException
    {
        // The mgram body goes into a fresh Message so that the request reader can parse it.
        Message msg = new Message();
        msg.setBody(m.getBody());
        loadFromRequest(msg);
    }

    /** Writes it into the body of req. */
    public void serializeInfo(Message req) throws IOException
    {
        // This order and these types are the format loadFromRequest expects: int type, long id,
        // four strings, three booleans, int priority, two longs, two booleans, long root id, four
        // strings, long restoring id, two strings.
        req.writeInt(m_type);
        req.writeLong(m_id);
        req.writeUTF(m_uid);
        req.writeUTF(m_appid);
        req.writeUTF(m_subject);
        req.writeUTF(m_selector);
        req.writeBoolean(m_selectorAtBroker);
        req.writeBoolean(m_label.isPersistent());
        req.writeBoolean(m_label.isGuaranteed());
        req.writeInt(m_label.getPriority());
        req.writeLong(m_tte);
        req.writeLong(m_timestamp);
        req.writeBoolean(m_durableSMO);
        req.writeBoolean(m_resumable);
        req.writeLong(m_rootClientId);
        req.writeUTF(m_activeUid);
        req.writeUTF(m_activeAppid);
        req.writeUTF(m_previousUid);
        req.writeUTF(m_previousAppid);
        req.writeLong(m_restoringBrokerId);
        req.writeUTF(m_senderUid);
        req.writeUTF(m_senderAppid);
    }

    /** The client id the sending broker has here. */
    public long calcSenderClientId()
    {
        // For an info read from a message this is the writing broker; for one built locally it is
        // this broker.
        return AddrUtil.stringToClientId(m_senderUid, m_senderAppid);
    }

    /** The client id of the durable subscription. */
    public long calcTargetClientId()
    {
        // Same value as getId: the client id of the durable's context.
        return m_id;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public int getType()
    {
        return m_type;
    }

    public long getId()
    {
        return m_id;
    }

    public String getUid()
    {
        return m_uid;
    }

    public String getAppid()
    {
        return m_appid;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public String getSelector()
    {
        return m_selector;
    }

    public boolean getSelectorAtBroker()
    {
        return m_selectorAtBroker;
    }

    public Label getLabel()
    {
        // Returns the live label, so changes made to it change this info and what serializeInfo
        // writes.
        return m_label;
    }

    public long getTTE()
    {
        return m_tte;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public boolean getDurableSMO()
    {
        return m_durableSMO;
    }

    public boolean getIsResumable()
    {
        return m_resumable;
    }

    public long getRootClientId()
    {
        return m_rootClientId;
    }

    public String getActiveUid()
    {
        return m_activeUid;
    }

    public String getActiveAppid()
    {
        return m_activeAppid;
    }

    public String getPreviousUid()
    {
        return m_previousUid;
    }

    public String getPreviousAppid()
    {
        return m_previousAppid;
    }

    public long getRestoringBrokerId()
    {
        return m_restoringBrokerId;
    }

    public String getSenderUid()
    {
        return m_senderUid;
    }

    public String getSenderAppid()
    {
        return m_senderAppid;
    }

    public String toString()
    {
        // Prints type, user/app id, id, subject and creation time, then the active, previous and
        // restoring brokers and the sender.
        return "CWADSInfo " + m_type + " " + m_uid + "/" + m_appid + " (" + m_id + ") on " + m_subject + " created " + m_timestamp
            + ", active " + m_activeUid + "/" + m_activeAppid + ", previous " + m_previousUid + "/" + m_previousAppid
            + ", restoring " + m_restoringBrokerId + ", from " + m_senderUid + "/" + m_senderAppid;
    }
}
