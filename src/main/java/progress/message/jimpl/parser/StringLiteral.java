package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringLiteral extends SimpleNode {
  String value = null;

  public StringLiteral(int id) {
    super(id);
  }

  public StringLiteral(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + value;
  }

  /**
   * Returns the same String for every message, each doubled quote of the selector made one.
   */
  public Object eval(Message m) throws JMSException {
    return value;
  }
}
