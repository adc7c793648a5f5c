package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.IClientContext;
import progress.message.zclient.Message;

/**
 * The reply to a ping (CWADSPingOp): an error code, 0 for none, and the
 * answering broker's CWADSInfo of the durable subscription.
 */
public class CWADSPingReplyOp extends CWADSInfo
{
    private int m_errorCode = 0;

    /** Reads it from msg, as writeTo wrote it. */
    public CWADSPingReplyOp(Message msg) throws IOException
    {
        m_errorCode = msg.readInt();
        if (m_errorCode == 0)
            loadFromRequest(msg);
    }

    /** Writes the error code, 4 if cc holds no durable subscription, and the info of cc into msg. */
    public static void writeTo(Message msg, IClientContext cc) throws IOException
    {
        if (cc == null || cc.getDurableBrokerSubscription() == null)
        {
            msg.writeInt(4);
            return;
        }
        msg.writeInt(0);
        new CWADSInfo(cc).serializeInfo(msg);
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
