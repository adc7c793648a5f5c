package progress.message.jimpl;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A parsed message selector on the client side.
 */
public interface IMessageSelector
{
    /**
     * True when the selector selects the message; an unknown result selects nothing.
     */
    public boolean match(Message m) throws JMSException;
}
