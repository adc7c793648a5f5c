/*
 * Tests whether a child value equals any of the literal children after the first, or the NOT IN
 * form. A null value returns null; otherwise the result is true or false.
 */
package progress.message.broker.parser;

import java.util.Vector;

import progress.message.msg.IMgram;

public class InPredicate extends SimpleNode {
    boolean not = false;
    /**
     * Holds the literal compared last; each eval overwrites it.
     */
    String literal = null;
    Vector list = new Vector();
    
    public InPredicate(int id) {
        super(id);
    }

    public InPredicate(Selector parent, int id) {
        super(parent,id);
    }
    
    public String toString() {
      return SelectorTreeConstants.jjtNodeName[id] + " : " + (not ? "not in" : "in");
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        Object identifier = ((SimpleNode)children[0]).eval(mgram);
        
        if (identifier==null) return null;
        
        if (not) {
            // Children from index 1 on must yield Strings, and equals is called on the literal, so
            // a non-String value never matches; the scan stops at the first match.
            for (int i=1; i<children.length; i++) {
                literal = (String)((SimpleNode)children[i]).eval(mgram);           
                if (literal.equals(identifier)) 
                    return new Boolean(false);
            }
            return new Boolean(true);  
        } 
        else {
            for (int i=1; i<children.length; i++) {
                literal = (String)((SimpleNode)children[i]).eval(mgram);           
                if (literal.equals(identifier)) 
                    return new Boolean(true);
            }
            return new Boolean(false);
        }
    }
}
