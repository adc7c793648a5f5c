package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Divides two numeric operands, using the same Double-or-Long promotion as AddTerm.
 */
public class DivideTerm extends SimpleNode {
    public DivideTerm(int id) {
        super(id);
    }

    public DivideTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value==null) return null;
        Number lhs = (Number)value;
   
        value = ((SimpleNode)children[1]).eval(mgram);
        if (value==null) return null;
        Number rhs = (Number)value;
        
        // A Double division by zero gives Infinity or NaN. A Long division truncates toward zero,
        // e.g. 7 / 2 gives 3, and a Long zero divisor gives EvalNumberException.
        if ( (lhs instanceof Double) || (rhs instanceof Double) ||
           (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
            return new Double(lhs.doubleValue() / rhs.doubleValue());
        else if (rhs.longValue() == 0)
            throw new EvalNumberException("Division by zero");
        else 
            return new Long(lhs.longValue() / rhs.longValue());        
    }
}
