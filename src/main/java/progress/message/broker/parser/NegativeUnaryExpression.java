/*
 * Negates the numeric value of its child, passing null through unchanged.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class NegativeUnaryExpression extends SimpleNode {
    public NegativeUnaryExpression(int id) {
        super(id);
    }

    public NegativeUnaryExpression(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value==null) return null;
        Number number = (Number)value;
        
        // Only a Long keeps its type; any other Number, such as an Integer header value or a
        // BigInteger literal, becomes a Double, so negating a JMSPriority of 4 gives -4.0.
        if (number instanceof Long) {
            long primary = number.longValue();
            return new Long(0-primary);
        }
        else {
            double primary = number.doubleValue();
            return new Double(-primary);
        }
    }

}
