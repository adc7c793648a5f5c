package progress.message.broker.durable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.msg.IMgram;
import progress.message.zclient.Message;

/**
 * A neighbor's reply to a list transfer (CWADSListXferOp): an error code,
 * 0 for none, and the CWADSInfo of each durable subscription it holds of
 * those listed.
 */
public class CWADSListXferReplyOp
{
    private int m_errorCode = 0;
    private final Iterator m_contexts;
    private final ArrayList<CWADSInfoOp> m_infos = new ArrayList<CWADSInfoOp>();

    /**
     * @param local whether it is made here, to be written (writeTo)
     * @param contexts the client contexts of the durable subscriptions, or null
     */
    public CWADSListXferReplyOp(boolean local, Iterator contexts)
    {
        m_contexts = contexts;
    }

    /** Reads it from msg, as writeTo wrote it. */
    public CWADSListXferReplyOp(Message msg) throws IOException
    {
        m_contexts = null;
        m_errorCode = msg.readInt();
        ArrayList<IMgram> infos = CWADSListXferOp.readInfos(msg);
        for (int i = 0; i < infos.size(); i++)
            m_infos.add(new CWADSInfoOp(infos.get(i)));
    }

    public void writeTo(Message msg) throws IOException
    {
        msg.writeInt(m_errorCode);
        CWADSListXferOp.writeInfos(msg, m_contexts);
    }

    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }

    public Enumeration<CWADSInfoOp> infoMgramsEnum()
    {
        return Collections.enumeration(m_infos);
    }

    public String toString()
    {
        return "CWADSListXferReplyOp " + m_errorCode + ", " + m_infos.size() + " infos";
    }
}
