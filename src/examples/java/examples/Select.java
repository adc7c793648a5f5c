package examples;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.jms.Message;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.parser.ParseException;
import progress.message.jimpl.parser.Selector;
import progress.message.jimpl.parser.TokenMgrError;

/**
 * An example of a JMS client's part with the client-side message selector:
 * it parses a selector and evaluates it on a JMS message with the header
 * fields (JMSPriority, JMSDeliveryMode, JMSMessageID, JMSTimestamp,
 * JMSCorrelationID, JMSType) and properties given as name=value, and prints
 * whether it matches; a whole number is an int (a long if it is too large,
 * and JMSTimestamp),
 * one with a point a double, true and false booleans, anything else a
 * string.
 *
 * Usage: Select selector [name=value ...]
 */
public class Select
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("Usage: Select selector [name=value ...]");
            System.exit(2);
        }
        final HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("JMSPriority", 4);
        fields.put("JMSDeliveryMode", 2);
        fields.put("JMSTimestamp", System.currentTimeMillis());
        for (int i = 1; i < args.length; i++)
        {
            String name = args[i].substring(0, args[i].indexOf('='));
            String value = args[i].substring(name.length() + 1);
            if (value.matches("-?\\d+"))
                fields.put(name, value.length() < 10 && !name.equals("JMSTimestamp") ? (Object) Integer.valueOf(value) : (Object) Long.valueOf(value));
            else if (value.matches("-?\\d*\\.\\d+"))
                fields.put(name, Double.valueOf(value));
            else if (value.equals("true") || value.equals("false"))
                fields.put(name, Boolean.valueOf(value));
            else
                fields.put(name, value);
        }
        // the JMS message: getJMSxxx() reads the field JMSxxx, getObjectProperty(name) the property name
        Message message = (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class[] {Message.class},
            (proxy, method, methodArgs) -> fields.get(methodArgs == null ? method.getName().substring(3) : (String) methodArgs[0]));
        IMessageSelector selector;
        try
        {
            selector = new Selector(new StringReader(args[0])).MessageSelector();
        }
        catch (ParseException | TokenMgrError e)
        {
            System.out.println("Parse error: " + e.getMessage());
            return;
        }
        System.out.println(selector.match(message) ? "Match" : "No match");
    }
}
