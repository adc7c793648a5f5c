/*
 * Evaluates an inclusive range test, value between lower and upper, or its NOT form, over three
 * Number child results. Operands are evaluated in the order value, lower, upper, and the first
 * null stops evaluation and returns null. Whether the comparison is done in double or long depends
 * on all three operands together.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class BetweenPredicate extends SimpleNode {
    /**
     * Set when the node stands for NOT BETWEEN, which flips the test to value below lower or above
     * upper.
     */
    boolean not = false;
    /**
     * These operand fields keep the numbers from the most recent eval call.
     */
    Number upperValue = null;
    Number lowerValue = null;
    Number value = null;
    
    public BetweenPredicate(int id) {
        super(id);
    }

    public BetweenPredicate(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not between" : "between");
    }
    public Object eval(IMgram mgram) throws EvalException {
        Object tmp = ((SimpleNode)children[0]).eval(mgram);        
        if (tmp==null) return null;
        value = (Number)tmp;
        
        tmp = ((SimpleNode)children[1]).eval(mgram);  
        if (tmp==null) return null;
        lowerValue = (Number)tmp;
        
        tmp = ((SimpleNode)children[2]).eval(mgram);  
        if (tmp==null) return null;
        upperValue = (Number)tmp;
        
        // Both bounds are inclusive: 5 between 1 and 5 is true, and 5 not between 1 and 4 is true.
        // When lower exceeds upper, the plain form is false for every value.
        if (not) {
            /* if any operand is Double or BigInteger, compare as Double */
      if ((value instanceof Double) || (lowerValue instanceof Double) || (upperValue instanceof Double) ||
      ((value instanceof BigInteger) || (lowerValue instanceof BigInteger) || (upperValue instanceof BigInteger)))
        return new Boolean((lowerValue.doubleValue() > value.doubleValue()) || (value.doubleValue() > upperValue.doubleValue()));
      else
        return new Boolean((lowerValue.longValue() > value.longValue()) || (value.longValue() > upperValue.longValue()));
        }
        else {
            /* if any operand is Double or BigInteger, compare as Double */
      if ((value instanceof Double) || (lowerValue instanceof Double) || (upperValue instanceof Double) ||
      ((value instanceof BigInteger) || (lowerValue instanceof BigInteger) || (upperValue instanceof BigInteger)))
        return new Boolean((lowerValue.doubleValue() <=  value.doubleValue()) && (value.doubleValue() <= upperValue.doubleValue()));
      else
        return new Boolean((lowerValue.longValue() <=  value.longValue()) && (value.longValue() <= upperValue.longValue()));
      
        }
    }
}
