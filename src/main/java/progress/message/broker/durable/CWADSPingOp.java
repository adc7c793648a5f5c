package progress.message.broker.durable;

import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * A ping of a durable subscription to the broker it is active on, as the
 * brokers disagree about that; the reply is that broker's CWADSInfo
 * (CWADSPingReplyOp).
 */
public class CWADSPingOp
{
    /** The request kind of a ping (DurableManager). */
    public static final byte REQUEST = 2;

    private final long m_id;
    private final long m_rootId;

    /** Reads it from the body of m, as makeMgram wrote it, past its request kind. */
    public CWADSPingOp(Message m) throws IOException
    {
        m_id = m.readLong();
        m_rootId = m.readLong();
    }

    /**
     * @param id the durable subscription
     * @param rootId the root client of the client that takes it over at the sender
     */
    public static IMgram makeMgram(long id, long rootId) throws IOException
    {
        Message msg = new Message();
        msg.write(REQUEST);
        msg.writeLong(id);
        msg.writeLong(rootId);
        return MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, new Label()));
    }

    public long getId()
    {
        return m_id;
    }

    public long getRootId()
    {
        return m_rootId;
    }
}
