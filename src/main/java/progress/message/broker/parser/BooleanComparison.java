/*
 * Yields a Boolean from two Boolean child results, or null as soon as either of them is null.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Compares two Boolean operands. Operator kind EQ tests equality; any other kind tests inequality.
 */
public class BooleanComparison extends SimpleNode {
    Token operator;
    Boolean rhs = null;
    Boolean lhs = null;
    
    public BooleanComparison(int id) {
        super(id);
    }

    public BooleanComparison(Selector parent, int id) {
        super(parent,id);
    }

    /**
     * The left side is evaluated first, and a null there returns before the right side is
     * evaluated; both operands must be Boolean for the casts to pass.
     */
    public Object eval(IMgram mgram) throws EvalException {
        Object tmp =  ((SimpleNode)children[0]).eval(mgram);
        if (tmp==null) return null;
        lhs = (Boolean)tmp;
        
        tmp =  ((SimpleNode)children[1]).eval(mgram);
        if (tmp==null) return null;
        rhs = (Boolean)tmp;
        
        if (operator.kind == SelectorConstants.EQ)
            return new Boolean(rhs.booleanValue() == lhs.booleanValue());
        else 
            return new Boolean(rhs.booleanValue() != lhs.booleanValue());
    }
}
