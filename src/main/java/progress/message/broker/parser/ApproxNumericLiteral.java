/*
 * Holds a Double literal of a selector and returns it from eval without reading the message.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class ApproxNumericLiteral extends SimpleNode {
    /**
     * Starts null and is returned as is until something assigns it.
     */
    Double value = null;
    
    public ApproxNumericLiteral(int id) {
        super(id);
    }

    public ApproxNumericLiteral(Selector parent, int id) {
        super(parent,id);	
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
