/*
 * Holds a Boolean literal and returns it from eval regardless of the message.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class BooleanLiteral extends SimpleNode {
    Boolean value = null;
    
    public BooleanLiteral(int id) {
        super(id);
    }

    public BooleanLiteral(Selector parent, int id) {
        super(parent,id);
    }
    
    /**
     * Prints the node name looked up by id, followed by the value.
     */
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }

    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
