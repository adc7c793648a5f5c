/*
 * Tests whether a numeric value lies within an inclusive range, or outside it when negated. The
 * three children are evaluated in order, and any null stops evaluation with a null (unknown)
 * result.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

// <Identifier> [NOT] BETWEEN <NumericLiteral|ArithmeticExpression> AND <NumericLiteral|ArithmeticExpression>
public class BetweenPredicate extends SimpleNode {
  /**
   * Set for NOT BETWEEN, which flips the test to strict comparisons outside either bound.
   */
  boolean not = false;
  /**
   * These three fields hold the operands from the most recent eval call.
   */
  Number upperValue = null;
  Number lowerValue = null;
  Number value = null;

  public BetweenPredicate(int id) {
    super(id);
  }

  public BetweenPredicate(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not between" : "between");
  }

  public Object eval(Message m) throws JMSException {
    // children evaluate, in order, to value, lowerValue, upperValue
    Object tmp = ((SimpleNode)children[0]).eval(m);
    if (tmp == null) {
      return null;
    }
    value = (Number)tmp;

    tmp = ((SimpleNode)children[1]).eval(m);
    if (tmp == null) {
      return null;
    }
    lowerValue = (Number)tmp;

    tmp = ((SimpleNode)children[2]).eval(m);
    if (tmp == null) {
      return null;
    }
    upperValue = (Number)tmp;

    // Double comparison is used if any of the three values is Double or BigInteger, else long.
    // Example: value 5 with bounds 1 and 5 gives true for BETWEEN and false for NOT BETWEEN,
    // because both bounds are included.
    if (not) {
      if (value instanceof Double || lowerValue instanceof Double
         || upperValue instanceof Double || value instanceof BigInteger
         || lowerValue instanceof BigInteger
         || upperValue instanceof BigInteger) {
        return new Boolean(lowerValue.doubleValue() > value.doubleValue() || value.doubleValue() > upperValue.doubleValue());
      }
      else {
        return new Boolean(lowerValue.longValue() > value.longValue() || value.longValue() > upperValue.longValue());
      }
    }
    else {
      if (value instanceof Double || lowerValue instanceof Double
         || upperValue instanceof Double || value instanceof BigInteger
         || lowerValue instanceof BigInteger
         || upperValue instanceof BigInteger) {
        return new Boolean(lowerValue.doubleValue() <= value.doubleValue() && value.doubleValue() <= upperValue.doubleValue());
      }
      else {
        return new Boolean(lowerValue.longValue() <= value.longValue() && value.longValue() <= upperValue.longValue());
      }
    }
  }
}
