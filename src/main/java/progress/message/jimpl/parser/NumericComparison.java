/*
 * Compares two numeric child values with one of six relational operators for a message. Null on
 * either side gives null. Otherwise the operator kind picks a branch, and inside each branch the
 * operand types pick double or long comparison.
 */
package progress.message.jimpl.parser;

import java.math.BigInteger;

import javax.jms.JMSException;
import javax.jms.Message;

public class NumericComparison extends SimpleNode {
  /**
   * Only its kind is read: EQ, NE, GT, GE and LT are tested in turn, and any other kind falls
   * through to <=.
   */
  Token operator;

  public NumericComparison(int id) {
    super(id);
  }

  public NumericComparison(Selector p, int id) {
    super(p, id);
  }

  public Object eval(Message m) throws JMSException {
    Object value = ((SimpleNode)children[0]).eval(m);
    if (value == null) {
      return null;
    }
    // A non-numeric operand fails this cast with ClassCastException instead of giving false.
    Number lhs = (Number)value;

    value = ((SimpleNode)children[1]).eval(m);
    if (value == null) {
      return null;
    }

    Number rhs = (Number)value;
    // Each branch compares as doubles when either side is Double or BigInteger, else as longs.
    // Example: Long 3 > Double 2.5 compares 3.0 > 2.5 and is true, and Integer 4 >= Long 4
    // compares longs and is true.
    if (operator.kind == SelectorConstants.EQ) { // =
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() == rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() == rhs.longValue());
      }
    }
    else if (operator.kind == SelectorConstants.NE) { // <>
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() != rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() != rhs.longValue());
      }
    }
    else if (operator.kind == SelectorConstants.GT) { // >
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() > rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() > rhs.longValue());
      }
    }
    else if (operator.kind == SelectorConstants.GE) { // >=
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() >= rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() >= rhs.longValue());
      }
    }
    else if (operator.kind == SelectorConstants.LT) { // <
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() < rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() < rhs.longValue());
      }
    }
    else { // <=
      if (lhs instanceof Double || rhs instanceof Double
          || lhs instanceof BigInteger || rhs instanceof BigInteger) {
        return new Boolean(lhs.doubleValue() <= rhs.doubleValue());
      }
      else {
        return new Boolean(lhs.longValue() <= rhs.longValue());
      }
    }
  }
}
