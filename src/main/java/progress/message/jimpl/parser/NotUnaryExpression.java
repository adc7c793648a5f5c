/*
 * Inverts its child's Boolean value for a message; an unknown (null) operand stays null, so NOT of
 * unknown is still unknown.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NotUnaryExpression extends SimpleNode {
  public NotUnaryExpression(int id) {
    super(id);
  }

  public NotUnaryExpression(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object tmp = ((SimpleNode)children[0]).eval(m);
    if (tmp == null) {
      return null;
    }
    Boolean value = (Boolean)tmp;
    return new Boolean(!value.booleanValue());
  }
}
