/*
 * Negates its child's numeric value for a message; a null value stays null.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NegativeUnaryExpression extends SimpleNode {
  public NegativeUnaryExpression(int id) {
    super(id);
  }

  public NegativeUnaryExpression(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object value = ((SimpleNode)children[0]).eval(m);

    if (value == null) {
      return null;
    }

    Number number = (Number)value;

    // Only a Long stays a long; any other Number, including Integer and BigInteger, is negated as
    // a double, so Integer 4 gives Double -4.0.
    if (number instanceof Long) {
      long primary = number.longValue();
      return new Long(-primary);
    }
    else {
      double primary = number.doubleValue();
      return new Double(-primary);
    }
  }
}
