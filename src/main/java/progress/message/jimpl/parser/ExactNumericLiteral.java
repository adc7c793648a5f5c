/*
 * Leaf node holding a BigInteger literal; eval returns it unchanged, so any arithmetic or
 * comparison using it switches to double precision.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class ExactNumericLiteral extends SimpleNode {
  BigInteger value = null;

  public ExactNumericLiteral(int id) {
    super(id);
  }

  public ExactNumericLiteral(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
  }

  public Object eval(Message m) throws JMSException {
    return value;
  }
}
