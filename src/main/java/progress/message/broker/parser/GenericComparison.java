/*
 * Evaluates both children in order and picks a comparison by the runtime types of the two
 * operands: numeric, String or Boolean. A null from either side returns null before any
 * comparison. Operands of different kinds give false under both operators, so a Number against a
 * String is neither equal nor not equal.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Equality and inequality across Number, String and Boolean. Kind EQ means equal; any other kind
 * means not equal.
 */
public class GenericComparison extends SimpleNode {
    Token operator;
    /**
     * Both operand fields keep the values from the most recent eval call.
     */
    Object rhs = null;
    Object lhs = null;
    
    public GenericComparison(int id) {
        super(id);
    }

    public GenericComparison(Selector parent, int id) {
        super(parent,id);
    }

    public Object eval(IMgram mgram) throws EvalException {
        lhs =  ((SimpleNode)children[0]).eval(mgram);
        // A null left operand returns at once, so the right child is then never evaluated.
        if (lhs==null) return null;
        
        rhs =  ((SimpleNode)children[1]).eval(mgram);
        if (rhs==null)    
            return null;
        
        // Numbers of differing classes still compare by value: Long 3 and Double 3.0 take the
        // double path and are equal.
        if ((lhs instanceof Number)&&(rhs instanceof Number)) {
            if (operator.kind == SelectorConstants.EQ) {
                if ( (lhs instanceof Double) || (rhs instanceof Double) ||
                   (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
                    return new Boolean(((Number)lhs).doubleValue() == ((Number)rhs).doubleValue());
                else 
                    return new Boolean(((Number)lhs).longValue() == ((Number)rhs).longValue());
            }
            else {
                if ( (lhs instanceof Double) || (rhs instanceof Double) ||
                   (lhs instanceof BigInteger) || (rhs instanceof BigInteger) )
                    return new Boolean(((Number)lhs).doubleValue() != ((Number)rhs).doubleValue());
                else 
                    return new Boolean(((Number)lhs).longValue() != ((Number)rhs).longValue());
            }
        }
        else if ((lhs instanceof String)&&(rhs instanceof String)) {
            if (operator.kind == SelectorConstants.EQ) {
                // String comparison uses equals, so case and every character must match.
                return new Boolean(rhs.equals(lhs));
            }
            else {
                return new Boolean(!rhs.equals(lhs));
            }
        }
        else if ((lhs instanceof Boolean)&&(rhs instanceof Boolean)) {
            if (operator.kind == SelectorConstants.EQ) {
                return new Boolean(((Boolean)rhs).booleanValue() == ((Boolean)lhs).booleanValue());
            }
            else {
                return new Boolean(((Boolean)rhs).booleanValue() != ((Boolean)lhs).booleanValue());
            }        
        }
        else 
            return new Boolean(false);
    }
}
