package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class OrTerm extends SimpleNode {
  public OrTerm(int id) {
    super(id);
  }

  public OrTerm(Selector p, int id) {
    super(p, id);
  }

  /**
   * This is three-valued OR, and both sides are always evaluated. A true side wins over unknown:
   * null OR true is true, but null OR false is null.
   */
  public Object eval(Message m) throws JMSException {
    Object tmpLhs = ((SimpleNode)children[0]).eval(m);
    Object tmpRhs = ((SimpleNode)children[1]).eval(m);

    if (tmpLhs == null && tmpRhs == null) {
      return null;
    }

    if (tmpLhs == null) {
      return ((Boolean)tmpRhs).booleanValue() ? Boolean.TRUE : null;
    }
    else if (tmpRhs == null) {
      return ((Boolean)tmpLhs).booleanValue() ? Boolean.TRUE : null;
    }

    return Boolean.valueOf(((Boolean)tmpLhs).booleanValue() || ((Boolean)tmpRhs).booleanValue());
  }
}
