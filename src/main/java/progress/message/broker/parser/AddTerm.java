/*
 * Adds the values of its two child nodes, returning null when either is null so an unknown operand
 * makes the sum unknown.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class AddTerm extends SimpleNode {
    public AddTerm(int id) {
        super(id);
    }

    public AddTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value==null) return null;
        Number lhs = (Number)value;
   
        value = ((SimpleNode)children[1]).eval(mgram);
        if (value==null) return null;
        Number rhs = (Number)value;
        
        // A Double or BigInteger on either side gives a Double, e.g. 2 + 1.5 is 3.5; otherwise the
        // long sum is returned, and it wraps when it passes long range.
        if ( (lhs instanceof Double) || (rhs instanceof Double) ||
           (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
            return new Double(lhs.doubleValue() + rhs.doubleValue());
        else 
            return new Long(lhs.longValue() + rhs.longValue());        
    }
}
