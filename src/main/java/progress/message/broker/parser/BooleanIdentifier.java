/*
 * Wraps a child node that must yield a Boolean, passing null through as unknown and rejecting any
 * other type with an EvalException.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class BooleanIdentifier extends SimpleNode {
    public BooleanIdentifier(int id) {
        super(id);
    }

    public BooleanIdentifier(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value = ((SimpleNode)children[0]).eval(mgram);
        if (value == null) 
            return null;
        // A String or Number value used where a condition is expected ends up here.
        if (!(value instanceof Boolean))
            throw new EvalException("Invalid Boolean Identifier");
            
        return value;
    }
}
