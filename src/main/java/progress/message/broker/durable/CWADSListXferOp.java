package progress.message.broker.durable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.IClientContext;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

/**
 * The list of durable subscriptions that one broker sends a neighbor as
 * they reconcile (CWADSMessageHandler.CWADSNeighborHandshake): a phase and
 * the CWADSInfo of each.
 */
public class CWADSListXferOp
{
    /** The request kind of a list transfer (DurableManager). */
    public static final byte REQUEST = 1;

    private final byte m_phase;
    private final ArrayList<IMgram> m_infos;

    /** Reads it from the body of m, as makeMgram wrote it, past its request kind. */
    public CWADSListXferOp(Message m) throws IOException
    {
        m_phase = m.readByte();
        m_infos = readInfos(m);
    }

    /** The request of phase with the info of each durable subscription of contexts (IClientContext). */
    public static IMgram makeMgram(byte phase, Iterator contexts) throws IOException
    {
        Message msg = new Message();
        msg.write(REQUEST);
        msg.write(phase);
        writeInfos(msg, contexts);
        return MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, new Label()));
    }

    /** Writes the count, then each info's mgram body, of the durable subscriptions of contexts that still have one. */
    static void writeInfos(Message msg, Iterator contexts) throws IOException
    {
        ArrayList<byte[]> bodies = new ArrayList<byte[]>();
        while (contexts != null && contexts.hasNext())
        {
            try
            {
                bodies.add(CWADSInfoOp.makeMgram((IClientContext) contexts.next()).getBody());
            }
            catch (ESubscriptionNotFound e)
            {
                // unsubscribed meanwhile
            }
        }
        msg.writeInt(bodies.size());
        for (int i = 0; i < bodies.size(); i++)
        {
            msg.writeInt(bodies.get(i).length);
            msg.write(bodies.get(i));
        }
    }

    static ArrayList<IMgram> readInfos(Message msg) throws IOException
    {
        ArrayList<IMgram> infos = new ArrayList<IMgram>();
        for (int n = msg.readInt(); n > 0; n--)
        {
            byte[] body = new byte[msg.readInt()];
            msg.read(body);
            Message info = new Message();
            info.setBody(body);
            infos.add(MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(info, new Label())));
        }
        return infos;
    }

    public byte getPhase()
    {
        return m_phase;
    }

    /** The mgram of each info (CWADSInfoOp). */
    public Enumeration getInfoMgrams()
    {
        return Collections.enumeration(m_infos);
    }
}
