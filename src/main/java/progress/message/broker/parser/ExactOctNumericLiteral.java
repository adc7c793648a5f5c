/*
 * Stores an exact numeric literal as a BigInteger, prints it through toString and returns it
 * unchanged from eval.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class ExactOctNumericLiteral extends SimpleNode {
    /**
     * Arithmetic nodes treat this BigInteger as a double, so very large literals may lose low
     * digits.
     */
    BigInteger value = null;
    
    public ExactOctNumericLiteral(int id) {
        super(id);
    }

    public ExactOctNumericLiteral(Selector parent, int id) {
        super(parent,id);	
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
