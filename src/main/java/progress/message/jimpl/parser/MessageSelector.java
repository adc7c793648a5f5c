/*
 * Root of a parsed selector tree: eval returns its single child's result, and match turns that
 * result into a yes or no answer for a message.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.jimpl.IMessageSelector;

public class MessageSelector
  extends SimpleNode
  implements IMessageSelector
  {


  public MessageSelector(int i) {
    super(i);
  }

  public MessageSelector(Selector p, int i) {
    super(p, i);
  }

  public Object eval(Message m) throws JMSException {
    return ((SimpleNode)children[0]).eval(m);
  }

  public boolean match(Message m) throws JMSException {
    Object value = eval(m);
    // An unknown (null) result counts as no match, so only true selects the message.
    if (value == null) {
      return false;
    }
    else {
      return ((Boolean)value).booleanValue();
    }
  }
}
