/*
 * Leaf node holding a BigInteger literal; eval returns it unchanged, and because of that type any
 * arithmetic or comparison using it runs in double precision.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class ExactOctNumericLiteral extends SimpleNode {
  BigInteger value = null;

  public ExactOctNumericLiteral(int id) {
    super(id);
  }

  public ExactOctNumericLiteral(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
  }

  public Object eval(Message m) throws JMSException {
    return value;
  }
}
