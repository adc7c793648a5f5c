/*
 * Tests whether a value equals any item in a list of string children, or none of them when
 * negated. A null value gives null, and otherwise the first match ends the loop early.
 */
package progress.message.jimpl.parser;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

public class InPredicate extends SimpleNode {
  boolean not = false;
  String literal = null;
  Vector list = new Vector();

  public InPredicate(int id) {
    super(id);
  }

  public InPredicate(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not in" : "in");
  }

  public Object eval(Message m) throws JMSException {
    Object identifier = ((SimpleNode)children[0]).eval(m);
    if (identifier == null) {
      return null;
    }

    if (not) {
      for (int i = 1; i < children.length; i++) {
        // Each item is cast to String and compared with equals, so a non-String value never
        // matches: IN gives false and NOT IN gives true.
        literal = (String)((SimpleNode)children[i]).eval(m);
        if (literal.equals(identifier)) {
          return new Boolean(false);
        }
      }
      return new Boolean(true);
    }
    else {
      for (int i = 1; i < children.length; i++) {
        literal = (String)((SimpleNode)children[i]).eval(m);
        if (literal.equals(identifier)) {
          return new Boolean(true);
        }
      }
      return new Boolean(false);
    }
  }
}
