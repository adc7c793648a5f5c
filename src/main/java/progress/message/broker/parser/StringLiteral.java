package progress.message.broker.parser;

import progress.message.msg.IMgram;

/**
 * String literal, with each doubled quote of the selector text already made one.
 */
public class StringLiteral extends SimpleNode {
    String value = null;
    
    public StringLiteral(int id) {
        super(id);
    }

    public StringLiteral(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }

    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
