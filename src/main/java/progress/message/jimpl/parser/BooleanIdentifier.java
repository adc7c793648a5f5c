/*
 * Wraps a child expression that must yield a Boolean: a Boolean or null passes through unchanged,
 * and any other value raises a JMSException.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

public class BooleanIdentifier extends SimpleNode {
  public BooleanIdentifier(int id) {
    super(id);
  }

  public BooleanIdentifier(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object value = ((SimpleNode)children[0]).eval(m);
    if (value == null) {
      return null;
    }
    if (value instanceof Boolean) {
      return value;
    }
    else {
      // The message text is looked up by key through prAccessor.getString, and no cause is
      // attached.
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("PARSER_INVALID_BOOLEAN_IDENT"), null);
    }
  }
}
