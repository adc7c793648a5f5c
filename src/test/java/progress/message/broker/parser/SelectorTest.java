/*
 * Runs selectors through the generated parser and matches them against one broker message built in
 * the static block. The selectors cover comparison, arithmetic, BETWEEN, IN, LIKE, IS NULL, header
 * fields and the three-valued logic of missing properties.
 */
package progress.message.broker.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;

public class SelectorTest
{
    /** A persistent message of priority 7 with a few properties and its type, as the broker 255 takes it as its message 16. */
    private static final IMgram MGRAM;
    /**
     * Read before the message is built, so the message's JMSTimestamp falls between this value and
     * the time the test runs.
     */
    private static final long BEFORE = System.currentTimeMillis();
    static
    {
        Message msg = new Message("s");
        msg.getProperties().put("color", "red");
        msg.getProperties().put("size", Integer.valueOf(5));
        msg.getProperties().put("name", "a_b%c");
        msg.getProperties().put("flag", Boolean.TRUE);
        msg.getProperties().put("weight", Float.valueOf(2.5f));
        msg.getProperties().put(progress.message.jclient.Message.TYPE, "news");
        Label label = new Label();
        label.setPersistent(true);
        label.setPriority(7);
        MGRAM = MgramFactory.getMgramFactory().buildMessage(0, 0, new Envelope(msg, label));
        MgramFactory.getMgramFactory().setMessageId(MGRAM, 255, 16);
    }

    private static void check(boolean expected, String selector) throws Exception
    {
        // Parses from the MessageSelector start rule; the selector text doubles as the assertion
        // message.
        MessageSelector ms = new Selector(new StringReader(selector)).MessageSelector();
        assertEquals(selector, expected, ms.match(MGRAM));
    }

    @Test
    public void selectsBrokerMessages() throws Exception
    {
        check(true, "color = 'red' AND size > 3 AND size >= 5 AND size <= 5 AND NOT size < 5");
        check(false, "color <> 'red'");
        check(true, "size * 2 - 1 = 9 AND size / 2 = 2.5 AND -size = -5");
        // weight 2.5 times JMSDeliveryMode 2 for a persistent message gives 5, and JMSPriority 7
        // divided by 2.5 gives 2.8.
        check(true, "weight * JMSDeliveryMode = 5 AND JMSPriority / weight = 2.8 AND weight <> JMSDeliveryMode");
        check(true, "JMSPriority BETWEEN 5 AND 9 AND size NOT BETWEEN 6 AND 10");
        check(true, "color IN ('blue', 'red') AND color NOT IN ('green')");
        // With ! as the escape, the pattern is the literal a_b% followed by anything, so it
        // matches a_b%c; an unescaped _ matches one character, so r_d matches red.
        check(true, "name LIKE 'a!_b!%%' ESCAPE '!' AND color LIKE 'r_d' AND name NOT LIKE 'ab%'");
        check(true, "missing IS NULL AND color IS NOT NULL");
        check(true, "flag AND (color = 'blue' OR JMSDeliveryMode = 2)");
        check(true, "JMSType = 'news' AND JMSCorrelationID IS NULL AND JMSMessageID = '" + Envelope.getMessageID(MGRAM) + "'");
        // The id's prefix holds broker 255 and message 16 in hex, as ff and 10.
        check(true, "JMSMessageID LIKE 'ID:ff:10:%' AND JMSTimestamp BETWEEN " + BEFORE + " AND " + System.currentTimeMillis());
        check(false, "missing > 1");
        // NOT of an unknown comparison is still unknown, so the selector does not match either
        // way.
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
        // AND binds tighter than OR, so this reads (false AND ...) OR size = 5, which is true.
        check(true, "color = 'x' AND size = 0 OR size = 5");
        // 017 is octal 15, 0x1F is 31, and '' inside quotes is one quote character.
        check(true, "0x1F = 31 AND 017 = 15 AND 1.5E1 = 15 AND 'it''s' <> 'its' AND (size > 1) <> FALSE");
        // unknown OR true is true, unknown AND false is false
        check(true, "missing > 1 OR size = 5");
        check(false, "missing > 1 OR size = 4");
        check(true, "NOT (missing > 1 AND size = 4)");
        // Property names are case-sensitive, so Color is missing, while the keyword and is
        // accepted in lower case.
        check(true, "Color IS NULL and size = 5");
    }
}
