/*
 * Leaf node holding a boolean literal; eval returns the stored Boolean as is, and toString shows
 * the node name with that value.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class BooleanLiteral extends SimpleNode {
  Boolean value = null;

  public BooleanLiteral(int id) {
    super(id);
  }

  public BooleanLiteral(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
  }

  public Object eval(Message m) throws JMSException {
    return value;
  }
}
