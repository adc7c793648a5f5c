/*
 * Parses JMS message selector strings with the Selector parser and matches each result against one
 * fixed message. A dynamic proxy answers every Message call from a static map, so names that are
 * not in the map read as null. The tests cover comparisons, arithmetic, BETWEEN, IN, LIKE with
 * ESCAPE, null tests and a malformed selector, and they check that LIKE matches pattern characters
 * literally.
 */
package progress.message.jimpl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.junit.Test;

import progress.message.jimpl.IMessageSelector;

public class SelectorTest
{
    /**
     * Keys are the getter names minus "get", such as "JMSPriority" for getJMSPriority(), or the
     * property names passed to getObjectProperty.
     */
    private static final Map<String, Object> FIELDS = new HashMap<String, Object>();
    static
    {
        FIELDS.put("JMSPriority", Integer.valueOf(7));
        FIELDS.put("JMSDeliveryMode", Integer.valueOf(2));
        FIELDS.put("JMSType", "news");
        FIELDS.put("color", "red");
        FIELDS.put("size", Integer.valueOf(5));
        // Holds characters that are special in regular expressions, so LIKE must match them as
        // plain characters.
        FIELDS.put("name", "a.b(c");
        FIELDS.put("flag", Boolean.TRUE);
        FIELDS.put("weight", Float.valueOf(2.5f));
    }

    /** A message whose getJMSxxx() and getObjectProperty(name) read FIELDS. */
    private static final Message MESSAGE = (Message)Proxy.newProxyInstance(Message.class.getClassLoader(),
        new Class[] { Message.class },
        (proxy, method, args) -> FIELDS.get(args == null ? method.getName().substring(3) : (String)args[0]));

    private static void check(boolean expected, String selector) throws Exception
    {
        // A fresh parser is made for each string; the selector text doubles as the assertion
        // message.
        IMessageSelector ms = new Selector(new StringReader(selector)).MessageSelector();
        assertEquals(selector, expected, ms.match(MESSAGE));
    }

    @Test
    public void selectsJmsMessages() throws Exception
    {
        check(true, "color = 'red' AND size > 3 AND size >= 5 AND size <= 5 AND NOT size < 5");
        check(false, "color <> 'red'");
        // With size 5: 5*2-1 = 9, and 5/2 must give 2.5, not integer 2.
        check(true, "size * 2 - 1 = 9 AND size / 2 = 2.5");
        // 2.5*2 = 5 and 7/2.5 = 2.8, mixing float and integer values.
        check(true, "weight * JMSDeliveryMode = 5 AND JMSPriority / weight = 2.8 AND weight <> JMSDeliveryMode");
        check(true, "JMSPriority BETWEEN 5 AND 9 AND size NOT BETWEEN 6 AND 10");
        check(true, "color IN ('blue', 'red') AND color NOT IN ('green')");
        // AND binds tighter than OR; 'r!_d' with ESCAPE '!' needs a literal "r_d", which "red"
        // fails, so the truth comes from the right-hand AND.
        check(true, "color LIKE 'r!_d' ESCAPE '!' OR color LIKE 'r_d' AND JMSType LIKE 'n%'");
        check(true, "missing IS NULL AND flag AND (color = 'blue' OR JMSDeliveryMode = 2)");
        // A comparison with an absent property is not true, so the selector does not match.
        check(false, "missing > 1");
        try
        {
            // IN without a parenthesised list must fail to parse.
            new Selector(new StringReader("color IN 'red'")).MessageSelector();
            fail("malformed selector parsed");
        }
        catch (ParseException e)
        {
        }
    }

    @Test
    public void likePatternCharactersAreLiteral() throws Exception
    {
        check(true, "name LIKE 'a.b(c'");
        // The left side is true because _ matches 'c', but 'abbcc' does not equal 'a.b(c' once '.'
        // and '(' count as themselves.
        check(false, "name LIKE 'a.b(_' AND 'abbcc' LIKE 'a.b(c'");
        // an escape character that ends the pattern stands for itself
        check(true, "'x!' LIKE 'x!' ESCAPE '!'");
    }
}
