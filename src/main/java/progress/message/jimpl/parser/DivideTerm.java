/*
 * Divides the left child's value by the right child's value for a message; a null operand gives
 * null.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class DivideTerm extends SimpleNode {
  public DivideTerm(int id) {
    super(id);
  }

  public DivideTerm(Selector p, int id) {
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
    // Double or BigInteger on either side selects double division (7 / 2 gives 3.5, x / 0 gives
    // infinity or NaN); otherwise long division truncates (Long 7 / Long 2 gives 3), and a zero
    // divisor throws ArithmeticException.
    if (lhs instanceof Double || rhs instanceof Double
        || lhs instanceof BigInteger || rhs instanceof BigInteger) {
      return new Double(lhs.doubleValue() / rhs.doubleValue());
    }
    else {
      return new Long(lhs.longValue() / rhs.longValue());
    }
  }
}
