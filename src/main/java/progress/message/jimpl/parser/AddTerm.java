/*
 * Adds the values of two child expressions for a message; a null operand gives null, so an unknown
 * value stays unknown.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class AddTerm extends SimpleNode {
  public AddTerm(int id) {
    super(id);
  }

  public AddTerm(Selector p, int id) {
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
    // Double or BigInteger on either side selects double math, else long: Long 7 + Long 2 gives
    // Long 9, while BigInteger 7 + Long 2 gives Double 9.0.
    if (lhs instanceof Double || rhs instanceof Double
        || lhs instanceof BigInteger || rhs instanceof BigInteger) {
      return new Double(lhs.doubleValue() + rhs.doubleValue());
    }
    else {
      return new Long(lhs.longValue() + rhs.longValue());
    }
  }
}
