/*
 * Evaluates a logical AND of two child expressions with SQL-style unknowns, where null stands for
 * unknown.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class AndTerm extends SimpleNode {
  public AndTerm(int id) {
    super(id);
  }

  public AndTerm(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object tmpLhs = ((SimpleNode)children[0]).eval(m);
    // Both children are evaluated before any test, so the right side always runs even when the
    // left is false.
    Object tmpRhs = ((SimpleNode)children[1]).eval(m);

    if (tmpLhs == null && tmpRhs == null) {
      return null;
    }

    // With one side null, a false on the other side forces false, while a true leaves the result
    // unknown (null).
    if (tmpLhs == null) {
      return ((Boolean)tmpRhs).booleanValue() ? null : new Boolean(false);
    }
    else if (tmpRhs == null) {
      return ((Boolean)tmpLhs).booleanValue() ? null : new Boolean(false);
    }

    Boolean lhs = (Boolean)tmpLhs;
    Boolean rhs = (Boolean)tmpRhs;
    return new Boolean(lhs.booleanValue() && rhs.booleanValue());
  }
}
