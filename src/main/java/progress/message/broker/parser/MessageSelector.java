/*
 * Root of a selector tree: eval passes its single child through, and match turns the result into
 * an accept decision in which null, meaning unknown, rejects the message.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class MessageSelector extends SimpleNode {
    public MessageSelector(int id) {
      super(id);
    }

    public MessageSelector(Selector parent, int id) {
      super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return ((SimpleNode)children[0]).eval(mgram);
    }
    
    public boolean match(IMgram mgram) throws EvalException {
       Object value = eval(mgram);
       
       if (value==null) 
          return false;
       else
          return ((Boolean)value).booleanValue();
    }
}
