/*
 * Evaluates a comparison node of the selector tree. The left child is evaluated first, then the
 * right, and each must yield a Number; the operator token then picks the test. A null child makes
 * the result null, the unknown value, and a null left child means the right child is never
 * evaluated. Double or BigInteger on either side switches to double comparison; otherwise the
 * operands are compared as long.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

/**
 * Orders two numeric operands. Kinds EQ '=', NE '<>', GT '>', GE '>=', LT '<', any other '<='.
 * Only two integral operands that are not BigInteger compare as long; the rest compare as double.
 */
public class NumericComparison extends SimpleNode {
    Token operator;
    
    public NumericComparison(int id) {
        super(id);
    }

    public NumericComparison(Selector parent, int id) {
        super(parent,id);
    }

    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        // A non-null value that is not a Number fails this cast with ClassCastException.
        if (value==null) return null;
        Number lhs = (Number)value;
        
        value = ((SimpleNode)children[1]).eval(mgram);
        if (value==null) return null;
        Number rhs = (Number)value;
        
        // Why long is kept: 9007199254740993 and 9007199254740992 both become 9007199254740992.0
        // as doubles, so only the long path finds the first one greater.
        boolean asDouble = (lhs instanceof Double) || (rhs instanceof Double) ||
                           (lhs instanceof BigInteger) || (rhs instanceof BigInteger);
        double l = lhs.doubleValue(), r = rhs.doubleValue();
        long ll = lhs.longValue(), lr = rhs.longValue();
        switch (operator.kind) {
            case SelectorConstants.EQ: return Boolean.valueOf(asDouble ? l == r : ll == lr);
            case SelectorConstants.NE: return Boolean.valueOf(asDouble ? l != r : ll != lr);
            case SelectorConstants.GT: return Boolean.valueOf(asDouble ? l > r : ll > lr);
            case SelectorConstants.GE: return Boolean.valueOf(asDouble ? l >= r : ll >= lr);
            case SelectorConstants.LT: return Boolean.valueOf(asDouble ? l < r : ll < lr);
            default: return Boolean.valueOf(asDouble ? l <= r : ll <= lr);
        }
    }
}
