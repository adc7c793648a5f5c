/*
 * Computes, for one message, the numeric difference of a selector node's two child operands.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class SubtractTerm extends SimpleNode {
  public SubtractTerm(int id) {
    super(id);
  }

  public SubtractTerm(Selector p, int id) {
    super(p, id);
  }

  /**
   * Either operand null makes the difference null, with the same Double-or-Long promotion as
   * AddTerm.
   */
  public Object eval(Message m) throws JMSException {
    // The left operand is evaluated first; when it is null, the right one is never evaluated.
    Object value = ((SimpleNode)children[0]).eval(m);
    if (value == null) {
      return null;
    }
    // A non-Number operand ends in a ClassCastException here.
    Number lhs = (Number)value;

    value = ((SimpleNode)children[1]).eval(m);
    if (value == null) {
      return null;
    }
    Number rhs = (Number)value;
    // A BigInteger on either side also falls to double arithmetic. For example, Long 5 minus
    // Double 2.5 gives Double 2.5, while Long 5 minus Long 2 gives Long 3.
    if (lhs instanceof Double || rhs instanceof Double
        || lhs instanceof BigInteger || rhs instanceof BigInteger) {
      return Double.valueOf(lhs.doubleValue() - rhs.doubleValue());
    }
    else {
      return Long.valueOf(lhs.longValue() - rhs.longValue());
    }
  }
}
