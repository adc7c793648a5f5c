/*
 * Inverts the Boolean result of its child; an unknown null stays null, since NOT unknown is
 * unknown under three-valued logic.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class NotUnaryExpression extends SimpleNode {
    public NotUnaryExpression(int id) {
        super(id);
    }

    public NotUnaryExpression(Selector parent, int id) {
        super(parent,id);
    }
    public Object eval(IMgram mgram) throws EvalException {
        Object tmp = ((SimpleNode)children[0]).eval(mgram);
        if (tmp==null) return null;
        Boolean value = (Boolean)tmp;
        return new Boolean(!value.booleanValue());
    }
}
