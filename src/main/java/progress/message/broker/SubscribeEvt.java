/*
 * Records a durable subscription's settings for the log. The constructor copies them from a
 * BrokerSubscription, writeBodyToStream and readBodyFromStream move seven fields in one fixed
 * order, and redo rebuilds a BrokerSubscription from them and hands it to the registrar's
 * redoSubscribe. The no-argument constructor leaves every field unset until readBodyFromStream
 * fills it.
 */
package progress.message.broker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The event of a durable subscription made: its id, subject, name,
 * noLocal, user, creation time and selector. The active broker of a replicated pair sends it to the standby,
 * which makes the subscription too.
 */
public class SubscribeEvt extends LogEvent
{
    private long m_id;
    private String m_subject;
    private String m_durableName;
    private boolean m_noLocal;
    private String m_uid;
    private long m_creationTime;
    private String m_selector;
    /**
     * Not written to the stream, so an event read back has it true unless
     * disableUsesSubscpriontTable is called afterwards.
     */
    private boolean m_usesSubscriptionTable = true;

    SubscribeEvt(BrokerSubscription bs)
    {
        m_id = bs.getId();
        m_subject = bs.getSubject();
        m_durableName = bs.getDurableName();
        m_noLocal = bs.isNoLocal();
        m_uid = bs.getUid();
        m_creationTime = bs.getCreationTime();
        m_selector = bs.getSelectorString();
    }

    /** Used when reading an event back. */
    SubscribeEvt()
    {
    }

    public short type()
    {
        // Fixed code for this event kind; UnsubscribeEvt returns 5 and SyncMsgRestoreEvt 154.
        return 4;
    }

    /** It makes its subscription without going through the broker's subscription table. */
    public void disableUsesSubscpriontTable()
    {
        m_usesSubscriptionTable = false;
    }

    public boolean usesSubscriptionTable()
    {
        return m_usesSubscriptionTable;
    }

    public long getClientID()
    {
        return m_id;
    }

    protected int serializedSizeBody()
    {
        // Counts 8 for each long, 1 for the boolean, and for each of the four strings a 2-byte
        // length plus 2 per char, so a subject of "a.b" adds 8. Every string must be non-null
        // here, since its length is taken.
        return 8 + 2 + 2 * m_subject.length() + 2 + 2 * m_durableName.length() + 1 + 2 + 2 * m_uid.length() + 8 + 2 + 2 * m_selector.length();
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        // The field order must match readBodyFromStream exactly, or every later field is misread.
        out.writeLong(m_id);
        out.writeUTF(m_subject);
        out.writeUTF(m_durableName);
        out.writeBoolean(m_noLocal);
        out.writeUTF(m_uid);
        out.writeLong(m_creationTime);
        out.writeUTF(m_selector);
        // Pushes the written bytes through to os, since the wrapper is dropped when the method
        // returns.
        out.flush();
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        DataInputStream din = new DataInputStream(in);
        m_id = din.readLong();
        m_subject = din.readUTF();
        m_durableName = din.readUTF();
        m_noLocal = din.readBoolean();
        m_uid = din.readUTF();
        m_creationTime = din.readLong();
        m_selector = din.readUTF();
    }

    public void redo(RecoveryMgr rm)
    {
        // Uid, creation time and selector are set after construction, because this constructor
        // call takes only id, subject, name, noLocal and -1.
        BrokerSubscription bs = new BrokerSubscription(m_id, m_subject, m_durableName, m_noLocal, -1);
        bs.setUid(m_uid);
        bs.setCreationTime(m_creationTime);
        bs.setSelector(m_selector);
        AgentRegistrar.getAgentRegistrar().redoSubscribe(bs);
    }

    public String toString()
    {
        return super.toString() + "Durable subscription " + m_id + " " + m_durableName + " on " + m_subject;
    }
}
