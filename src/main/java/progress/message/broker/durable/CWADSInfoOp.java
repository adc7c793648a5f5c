package progress.message.broker.durable;

import java.io.IOException;

import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * A durable subscription's CWADSInfo as one mgram of a list transfer
 * (CWADSListXferOp, CWADSListXferReplyOp).
 */
public class CWADSInfoOp extends CWADSInfo
{
    /** @exception IOException if m holds no info */
    public CWADSInfoOp(IMgram m) throws IOException
    {
        loadFromMgram(m);
    }

    /** The mgram of the info of the durable subscription cc. */
    static IMgram makeMgram(IClientContext cc) throws IOException
    {
        Message msg = new Message();
        new CWADSInfo(cc).serializeInfo(msg);
        return MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, new Label()));
    }
}
