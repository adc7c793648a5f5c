/*
 * Tests whether its child evaluates to null, or the IS NOT NULL form, and never returns null
 * itself, so it turns an unknown value into a definite true or false.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class NullPredicate extends SimpleNode {
    boolean not = false;
    
    public NullPredicate(int id) {
        super(id);
    }
    
    public NullPredicate(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "is not null" : "is null");
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object value =((SimpleNode)children[0]).eval(mgram);        
        
        if (not) 
          return new Boolean(value!=null);
        else
          return new Boolean(value==null);
    }
}
