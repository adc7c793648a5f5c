package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class BooleanComparison extends SimpleNode {
  Token operator;
  Boolean rhs = null;
  Boolean lhs = null;

  public BooleanComparison(int id) {
    super(id);
  }

  public BooleanComparison(Selector p, int id) {
    super(p, id);
  }

  /**
   * Either side null gives null, not false. Both sides must evaluate to Boolean, and every kind
   * other than EQ is treated as not equals.
   */
  public Object eval(Message m) throws JMSException {
    Object tmp = ((SimpleNode)children[0]).eval(m);
    if (tmp == null) {
      return null;
    }
    lhs = (Boolean)tmp;

    tmp = ((SimpleNode)children[1]).eval(m);
    if (tmp == null) {
      return null;
    }
    rhs = (Boolean)tmp;

    if (operator.kind == SelectorConstants.EQ) { // equals
      return new Boolean(rhs.booleanValue() == lhs.booleanValue());
    }
    else { // not equals
      return new Boolean(rhs.booleanValue() != lhs.booleanValue());
    }
  }
}
