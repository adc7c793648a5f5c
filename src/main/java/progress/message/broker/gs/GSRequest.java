/*
 * Carries a global subscribe or unsubscribe request as final fields and writes it to a DataOutput
 * with serialize, which deserialize reads back in the same order: op code, four UTF strings,
 * selector count, selectors, then the virtual clock. The selectors array is stored and returned as
 * the same reference it was given.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A global subscribe or unsubscribe that a home broker sends to a node
 * ($ISYS.GSA.globalSubscribe, globalUnsubscribe): the home node and broker,
 * the broker of the node meant ("" for any), the topic, its selectors and
 * its virtual clock.
 */
public final class GSRequest
{
    /**
     * These are the op codes written as the first int; deserialize accepts any int, and opStr
     * prints any other value as "op n".
     */
    public static final int SUBSCRIBE = 1;
    public static final int UNSUBSCRIBE = 2;

    private final int m_opCode;
    private final String m_homeNodeName;
    private final String m_homeBrokerName;
    private final String m_receivingBrokerName;
    private final String m_topic;
    private final String[] m_selectors;
    private final GSVirtualClock m_virtualClock;

    public GSRequest(int opCode, String homeNodeName, String homeBrokerName, String receivingBrokerName, String topic, String[] selectors,
                     GSVirtualClock virtualClock)
    {
        m_opCode = opCode;
        m_homeNodeName = homeNodeName;
        m_homeBrokerName = homeBrokerName;
        m_receivingBrokerName = receivingBrokerName;
        m_topic = topic;
        m_selectors = selectors;
        m_virtualClock = virtualClock;
    }

    public int getOpCode()
    {
        return m_opCode;
    }

    public String getHomeNodeName()
    {
        return m_homeNodeName;
    }

    public String getHomeBrokerName()
    {
        return m_homeBrokerName;
    }

    public String getReceivingBrokerName()
    {
        return m_receivingBrokerName;
    }

    public String getTopic()
    {
        return m_topic;
    }

    public String[] getSelectors()
    {
        return m_selectors;
    }

    public GSVirtualClock getVirtualClock()
    {
        return m_virtualClock;
    }

    /**
     * With SUBSCRIBE, topic t, node n and broker b this gives "subscribe t of n::b"; an op code of
     * 3 gives "op 3 t of n::b".
     */
    public String opStr()
    {
        return (m_opCode == SUBSCRIBE ? "subscribe " : m_opCode == UNSUBSCRIBE ? "unsubscribe " : "op " + m_opCode + " ") + m_topic + " of "
            + m_homeNodeName + "::" + m_homeBrokerName;
    }

    public void serialize(DataOutput out) throws IOException
    {
        out.writeInt(m_opCode);
        out.writeUTF(m_homeNodeName);
        out.writeUTF(m_homeBrokerName);
        out.writeUTF(m_receivingBrokerName);
        out.writeUTF(m_topic);
        // serialize needs a non-null selectors array and clock; a zero-length array writes a count
        // of 0 and no strings.
        out.writeInt(m_selectors.length);
        for (int i = 0; i < m_selectors.length; i++)
            out.writeUTF(m_selectors[i]);
        m_virtualClock.serialize(out);
    }

    public static GSRequest deserialize(DataInput in) throws IOException
    {
        int opCode = in.readInt();
        String homeNode = in.readUTF();
        String homeBroker = in.readUTF();
        String receivingBroker = in.readUTF();
        String topic = in.readUTF();
        // The count read here sizes the array, so the fields must be read in serialize's order; a
        // count of 0 gives an empty array.
        String[] selectors = new String[in.readInt()];
        for (int i = 0; i < selectors.length; i++)
            selectors[i] = in.readUTF();
        return new GSRequest(opCode, homeNode, homeBroker, receivingBroker, topic, selectors, GSVirtualClock.unserialize(in));
    }

    public String toString()
    {
        return "GSRequest " + opStr() + " vc " + m_virtualClock;
    }
}
