/*
 * Multiplies the values of its two child nodes, returning null if either side is null.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class MultipyTerm extends SimpleNode {
    public MultipyTerm(int id) {
        super(id);
    }

    public MultipyTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value==null) return null;
        Number lhs = (Number)value;
   
        value = ((SimpleNode)children[1]).eval(mgram);
        if (value==null) return null;
        Number rhs = (Number)value;
        
        // A Double or BigInteger on either side yields a Double product, e.g. 3 * 0.5 gives 1.5;
        // two integral operands give a long product that wraps on overflow.
        if ( (lhs instanceof Double) || (rhs instanceof Double) ||
           (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
            return new Double(lhs.doubleValue() * rhs.doubleValue());
        else 
            return new Long(lhs.longValue() * rhs.longValue());        
    }
}
