/*
 * Resolves a selector name against a message: six JMS header names map to fields of the message
 * and its sideband data, and any other name is read from the message's property map. Header names
 * are matched by identity after interning, which is why the constants are interned as well. A
 * message without sideband data raises EAssertFailure before any lookup.
 */
package progress.message.broker.parser;

import javax.jms.DeliveryMode;

import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.xonce.MgramTrace;

public class Identifier extends SimpleNode {
  static final String JMSDeliveryMode = "JMSDeliveryMode".intern();
  static final String JMSPriority = "JMSPriority".intern();
  static final String JMSMessageID = "JMSMessageID".intern();
  static final String JMSTimestamp = "JMSTimestamp".intern();
  static final String JMSCorrelationID = "JMSCorrelationID".intern();
  static final String JMSType = "JMSType".intern();

  /**
   * The name as written in the selector; it is also the key for the property lookup.
   */
  String name = null;
    
    public Identifier(int id) {
        super(id);
    }

    public Identifier(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + name;
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        if (!mgram.hasSidebandData()) 
            throw new EAssertFailure(MgramTrace.diagnosticString("Unable to evaluate selector against message without properties: ", null, mgram));
      String uniqueName = name.intern();
      // Delivery mode comes back as an Integer holding the DeliveryMode PERSISTENT or
      // NON_PERSISTENT constant.
      if (uniqueName == JMSDeliveryMode)
        return new Integer(mgram.isJMSPersistent()?DeliveryMode.PERSISTENT:DeliveryMode.NON_PERSISTENT);
      else if (uniqueName == JMSPriority)
        return new Integer(mgram.getPriority());
      else if (uniqueName == JMSMessageID) {
        // Joins ID and the broker id, connection id and timestamp in hex with colons; only the
        // timestamp is upper-cased, so 255, 16 and 171 give ID:ff:10:AB.
        String sep = ":";
        StringBuffer id = new StringBuffer();
        id.append("ID");
        id.append(sep);
        id.append(Long.toHexString(mgram.getSidebandData().getBrokerID()));
        id.append(sep);
        id.append(Long.toHexString(mgram.getSidebandData().getConnectionAndLocalID()));
        id.append(sep);
		    id.append(Long.toHexString(mgram.getSidebandData().getTimestamp()).toUpperCase());
		    return id.toString();
      }
      else if (uniqueName == JMSTimestamp)
        return new Long(mgram.getSidebandData().getTimestamp());
      else if (uniqueName == JMSCorrelationID)
        return mgram.getSidebandData().getCorrelationID();
      else if (uniqueName == JMSType)
        return mgram.getSidebandData().getType();
        // Any other name is looked up as a user property using the original name. A Float is
        // taken as the Double it holds, so arithmetic and comparisons keep its fraction.
        Object value = mgram.getSidebandData().getProperties().get(name);
        return (value instanceof Float) ? new Double(((Float)value).doubleValue()) : value;
    }
}
