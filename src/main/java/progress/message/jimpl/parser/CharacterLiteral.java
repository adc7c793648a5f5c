/*
 * Leaf node holding a single Character, the type LikePredicate reads as its ESCAPE character; eval
 * returns it unchanged.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class CharacterLiteral extends SimpleNode {
  Character value = null;

  public CharacterLiteral(int id) {
    super(id);
  }

  public CharacterLiteral(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    return value;
  }
}
