package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Builds the JMSExceptions the client raises.
 */
public final class JMSExceptionUtil
{
    private JMSExceptionUtil()
    {
    }

    /**
     * A JMSException with the given text, linked to its cause when there is one.
     */
    public static JMSException createJMSException(String reason, Exception cause)
    {
        JMSException e = new JMSException(reason);
        if (cause != null)
        {
            e.setLinkedException(cause);
            e.initCause(cause);
        }
        return e;
    }
}
