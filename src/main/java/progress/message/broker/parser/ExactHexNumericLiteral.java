/*
 * Holds an exact numeric literal as a BigInteger and returns it from eval without reading the
 * message.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class ExactHexNumericLiteral extends SimpleNode {
    /**
     * Because this value is a BigInteger, any arithmetic or comparison it takes part in uses the
     * double path.
     */
    BigInteger value = null;
    
    public ExactHexNumericLiteral(int id) {
        super(id);
    }

    public ExactHexNumericLiteral(Selector parent, int id) {
        super(parent,id);	
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
