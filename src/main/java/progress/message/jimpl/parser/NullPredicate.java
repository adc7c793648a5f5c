/*
 * Tests whether its child's value is null, or not null when negated. It never returns null itself,
 * so an unknown operand still gives a definite answer; for example, a missing property makes IS
 * NULL true.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NullPredicate extends SimpleNode {
  boolean not = false;

  public NullPredicate(int id) {
    super(id);
  }

  public NullPredicate(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "is not null" : "is null");
  }

  public Object eval(Message m) throws JMSException {
    Object value = ((SimpleNode)children[0]).eval(m);
    if (not) {
      return new Boolean (value != null);
    }
    else {
      return new Boolean (value == null);
    }
  }
}
