package progress.message.broker.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

public class SelectorTest
{
    /** The sideband data of a persistent message of priority 7 with a few properties. */
    static class Sideband implements ISidebandData
    {
        Hashtable m_props = new Hashtable();

        public long getBrokerID() { return 255; }
        public long getConnectionAndLocalID() { return 16; }
        public long getTimestamp() { return 171; }
        public String getCorrelationID() { return "c1"; }
        public String getType() { return "news"; }
        public Hashtable getProperties() { return m_props; }
    }

    private static final Sideband SIDEBAND = new Sideband();
    private static final IMgram MGRAM = (IMgram) Proxy.newProxyInstance(IMgram.class.getClassLoader(),
        new Class[] {IMgram.class}, (proxy, method, args) ->
        {
            switch (method.getName())
            {
                case "getSidebandData": return SIDEBAND;
                case "getPriority": return (byte) 7;
                default: return Boolean.TRUE;
            }
        });
    static
    {
        SIDEBAND.m_props.put("color", "red");
        SIDEBAND.m_props.put("size", Integer.valueOf(5));
        SIDEBAND.m_props.put("name", "a_b%c");
        SIDEBAND.m_props.put("flag", Boolean.TRUE);
    }

    private static void check(boolean expected, String selector) throws Exception
    {
        MessageSelector ms = new Selector(new StringReader(selector)).MessageSelector();
        assertEquals(selector, expected, ms.match(MGRAM));
    }

    @Test
    public void selectsBrokerMessages() throws Exception
    {
        check(true, "color = 'red' AND size > 3 AND size >= 5 AND size <= 5 AND NOT size < 5");
        check(false, "color <> 'red'");
        check(true, "size * 2 - 1 = 9 AND size / 2 = 2.5 AND -size = -5");
        check(true, "JMSPriority BETWEEN 5 AND 9 AND size NOT BETWEEN 6 AND 10");
        check(true, "color IN ('blue', 'red') AND color NOT IN ('green')");
        check(true, "name LIKE 'a!_b!%%' ESCAPE '!' AND color LIKE 'r_d' AND name NOT LIKE 'ab%'");
        check(true, "missing IS NULL AND color IS NOT NULL");
        check(true, "flag AND (color = 'blue' OR JMSDeliveryMode = 2)");
        check(true, "JMSType = 'news' AND JMSCorrelationID = 'c1' AND JMSMessageID = 'ID:ff:10:AB'");
        check(false, "missing > 1");
        check(false, "NOT (missing > 1)");
        try
        {
            new Selector(new StringReader("color = 'red' AND")).MessageSelector();
            fail("malformed selector parsed");
        }
        catch (ParseException e)
        {
        }
    }

    @Test
    public void precedenceLiteralsAndUnknowns() throws Exception
    {
        check(true, "1 + 2 * 3 = 7 AND 10 - 4 - 3 = 3 AND (1 + 2) * 3 = 9");
        check(true, "color = 'x' AND size = 0 OR size = 5");
        check(true, "0x1F = 31 AND 017 = 15 AND 1.5E1 = 15 AND 'it''s' <> 'its' AND (size > 1) <> FALSE");
        // unknown OR true is true, unknown AND false is false
        check(true, "missing > 1 OR size = 5");
        check(false, "missing > 1 OR size = 4");
        check(true, "NOT (missing > 1 AND size = 4)");
        check(true, "Color IS NULL and size = 5");
    }
}
