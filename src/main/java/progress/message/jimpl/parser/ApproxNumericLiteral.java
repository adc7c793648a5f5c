/*
 * Leaf node holding a floating-point literal; eval returns the stored Double unchanged, and it
 * stays null until the field is set.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class ApproxNumericLiteral extends SimpleNode {
  Double value = null;

  public ApproxNumericLiteral(int id) {
    super(id);
  }

  public ApproxNumericLiteral(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
  }

  public Object eval(Message m) throws JMSException {
    return value;
  }
}
