/*
 * Compares two child values for equality or inequality when their types are not known in advance.
 * Null on either side gives null. Operands of matching kinds (both numbers, both strings or both
 * booleans) are compared by value, and every other pairing gives false.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class GenericComparison extends SimpleNode {
  /**
   * Only its kind is read: EQ selects equals, and any other kind selects not equals.
   */
  Token operator;
  Object rhs = null;
  Object lhs = null;

  public GenericComparison(int id) {
    super(id);
  }

  public GenericComparison(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {

    lhs = ((SimpleNode)children[0]).eval(m);
    if (lhs == null) {
      return null;
    }

    rhs = ((SimpleNode)children[1]).eval(m);
    if (rhs == null) {
      return null;
    }

    // operator kind EQ is equals, anything else is not equals
    if (lhs instanceof Number && rhs instanceof Number) {
      if (operator.kind == SelectorConstants.EQ) {
        if (lhs instanceof Double || rhs instanceof Double
            || lhs instanceof BigInteger || rhs instanceof BigInteger) {
          return new Boolean(((Number)lhs).doubleValue() == ((Number)rhs).doubleValue());
        }
        else {
          return new Boolean(((Number)lhs).longValue() == ((Number)rhs).longValue());
        }
      }
      else {
        if (lhs instanceof Double || rhs instanceof Double
            || lhs instanceof BigInteger || rhs instanceof BigInteger) {
          return new Boolean(((Number)lhs).doubleValue() != ((Number)rhs).doubleValue());
        }
        else {
          return new Boolean(((Number)lhs).longValue() != ((Number)rhs).longValue());
        }
      }
    }
    else if (lhs instanceof String && rhs instanceof String) {
      if (operator.kind == SelectorConstants.EQ) {
        return new Boolean(rhs.equals(lhs));
      }
      else {
        return new Boolean(!rhs.equals(lhs));
      }
    }
    else if (lhs instanceof Boolean && rhs instanceof Boolean) {
      if (operator.kind == SelectorConstants.EQ) {
        return new Boolean(((Boolean)rhs).booleanValue() == ((Boolean)lhs).booleanValue());
      }
      else {
        return new Boolean(((Boolean)rhs).booleanValue() != ((Boolean)lhs).booleanValue());
      }
    }
    // Mismatched types give false for both = and <>; for example, String "5" against Long 5 is
    // false either way.
    return new Boolean(false);
  }
}
