/*
 * Evaluates a selector OR node from its two children, each of which yields a Boolean or null.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * Logical OR with SQL three-valued logic: true wins over unknown, and false OR unknown stays
 * unknown.
 */
public class OrTerm extends SimpleNode {
    public OrTerm(int id) {
        super(id);
    }

    public OrTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    /**
     * Both children are evaluated every time, even when the left one is TRUE, so an EvalException
     * from the right one still surfaces.
     */
    public Object eval(IMgram mgram) throws EvalException {
        Object tmpLhs = ((SimpleNode)children[0]).eval(mgram);
        Object tmpRhs = ((SimpleNode)children[1]).eval(mgram);
        
        // Example: null OR TRUE gives TRUE, and null OR FALSE gives null.
        if ( (tmpLhs==null) && (tmpRhs==null) )
            return null;        
        else if ( (tmpLhs==null) )
            return ((Boolean)tmpRhs).booleanValue() ? Boolean.TRUE : null;
        else if ( (tmpRhs==null) )
            return ((Boolean)tmpLhs).booleanValue() ? Boolean.TRUE : null;
        else
            return Boolean.valueOf(((Boolean)tmpLhs).booleanValue() || ((Boolean)tmpRhs).booleanValue());
    }
}
