/*
 * Resolves a name in a selector to a value from the message. Six JMS header names map to the
 * matching getters, and any other name is read as a message property. Header results are boxed, so
 * delivery mode and priority come back as Integer and the timestamp as Long.
 */
package progress.message.jimpl.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class Identifier extends SimpleNode {
  static final String JMSDeliveryMode = "JMSDeliveryMode".intern();
  static final String JMSPriority = "JMSPriority".intern();
  static final String JMSMessageID = "JMSMessageID".intern();
  static final String JMSTimestamp = "JMSTimestamp".intern();
  static final String JMSCorrelationID = "JMSCorrelationID".intern();
  static final String JMSType = "JMSType".intern();
  /**
   * The name as written in the selector; eval reads it on each call, and toString shows it.
   */
  String name = null;

  public Identifier(int id) {
    super(id);
  }

  public Identifier(Selector p, int id) {
    super(p, id);
  }

  public String toString() {
    return SelectorTreeConstants.jjtNodeName[id] + " : " + name;
  }

  public Object eval(Message m) throws JMSException {
    // interned, so header names can be compared by reference
    String uniqueName = name.intern();
    if (uniqueName == JMSDeliveryMode) {
        return new Integer(m.getJMSDeliveryMode());
      } else if (uniqueName == JMSPriority) {
        return new Integer(m.getJMSPriority());
      } else if (uniqueName == JMSMessageID) {
        return m.getJMSMessageID();
      } else if (uniqueName == JMSTimestamp) {
        return new Long(m.getJMSTimestamp());
      } else if (uniqueName == JMSCorrelationID) {
        return m.getJMSCorrelationID();
      } else if (uniqueName == JMSType) {
        return m.getJMSType();
      } else {
        // A Float is taken as the Double it holds, so arithmetic and comparisons keep its fraction.
        Object value = m.getObjectProperty(name);
        // A property the message lacks comes back null from getObjectProperty, and parent nodes
        // treat that as unknown.
        return (value instanceof Float) ? new Double(((Float)value).doubleValue()) : value;
      }
  }
}
