/*
 * Multiplies the values of two child expressions for a message; a null operand gives null.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class MultipyTerm extends SimpleNode {
  public MultipyTerm(int id) {
    super(id);
  }

  public MultipyTerm(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object value = ((SimpleNode)children[0]).eval(m);
    if (value == null) {
      return null;
    }
    Number lhs = (Number)value;

    value = ((SimpleNode)children[1]).eval(m);
    if (value == null) {
      return null;
    }
    Number rhs = (Number)value;
    // Double or BigInteger on either side selects double math, else long: Long 6 * Long 7 gives
    // Long 42, while Double 1.5 * Long 4 gives Double 6.0. Long products wrap on overflow.
    if (lhs instanceof Double || rhs instanceof Double
        || lhs instanceof BigInteger || rhs instanceof BigInteger) {
      return new Double(lhs.doubleValue() * rhs.doubleValue());
    }
    else {
      return new Long(lhs.longValue() * rhs.longValue());
    }
  }
}
