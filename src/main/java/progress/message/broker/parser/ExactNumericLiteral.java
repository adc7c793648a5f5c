/*
 * Returns its stored BigInteger literal from eval, ignoring the message; the value stays null
 * until assigned.
 */
package progress.message.broker.parser;

import java.math.BigInteger;

import progress.message.msg.IMgram;

public class ExactNumericLiteral extends SimpleNode {
    /**
     * A BigInteger operand makes AddTerm, GenericComparison and similar nodes compute in double.
     */
    BigInteger value = null;
    
    public ExactNumericLiteral(int id) {
        super(id);
    }

    public ExactNumericLiteral(Selector parent, int id) {
        super(parent,id);	
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : "  + value;
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }
}
