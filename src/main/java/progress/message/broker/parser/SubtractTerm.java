/*
 * Evaluates a selector minus node: the left child is evaluated, then the right; null on either
 * side yields null, and a value that is not a Number fails the cast.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Subtracts two numeric operands, using the same Double-or-Long promotion as AddTerm.
 */
public class SubtractTerm extends SimpleNode {
    public SubtractTerm(int id) {
        super(id);
    }

    public SubtractTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value==null) return null;
        Number lhs = (Number)value;
   
        value = ((SimpleNode)children[1]).eval(mgram);
        if (value==null) return null;
        Number rhs = (Number)value;
        
        // Example: Long 5 minus Double 1.5 gives Double 3.5, and Long 5 minus Integer 7 gives Long
        // -2; a long result past its range wraps, as Java long arithmetic does.
        if ( (lhs instanceof Double) || (rhs instanceof Double) ||
           (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
            return Double.valueOf(lhs.doubleValue() - rhs.doubleValue());
        else 
            return Long.valueOf(lhs.longValue() - rhs.longValue());        
    }
}
