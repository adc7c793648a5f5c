/*
 * Combines two Boolean child results with AND under three-valued logic, where null stands for
 * unknown.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class AndTerm extends SimpleNode {
    public AndTerm(int id) {
        super(id);
    }

    public AndTerm(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        // Both sides are always evaluated, and a false on either side decides the result even when
        // the other side is null, so null AND false is false while null AND true stays null.
        Object tmpLhs = ((SimpleNode)children[0]).eval(mgram);
        Object tmpRhs = ((SimpleNode)children[1]).eval(mgram);
        
        if ( (tmpLhs==null) && (tmpRhs==null) )
            return null;        
        else if ( (tmpLhs==null) )
            return ((Boolean)tmpRhs).booleanValue() ? null : new Boolean(false);
        else if ( (tmpRhs==null) )
            return ((Boolean)tmpLhs).booleanValue() ? null : new Boolean(false);
        else {
            Boolean lhs = (Boolean)tmpLhs;
            Boolean rhs = (Boolean)tmpRhs;
            return new Boolean(lhs.booleanValue() && rhs.booleanValue());
        }
    }
}
