/*
 * Holds a Character literal and returns it from eval without reading the message; the value starts
 * null.
 */
package progress.message.broker.parser;

import progress.message.msg.IMgram;

public class CharacterLiteral extends SimpleNode {
    Character value = null;
    
    public CharacterLiteral(int id) {
        super(id);
    }

    public CharacterLiteral(Selector parent, int id) {
        super(parent,id);
    }
    
    public Object eval(IMgram mgram) throws EvalException {
        return value;
    }

}
