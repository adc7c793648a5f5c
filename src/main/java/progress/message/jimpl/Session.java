package progress.message.jimpl;

import progress.message.zclient.Connection;

/**
 * The JMS session.
 */
public class Session
{
    /** The JMS acknowledge mode that acknowledges each message on its own. */
    public static final int SINGLE_MESSAGE_ACKNOWLEDGE = 1004;

    private Session()
    {
    }

    /**
     * The client library's acknowledge mode for a JMS one.
     *
     * @exception IllegalArgumentException if jmsAckMode is no JMS acknowledge
     *            mode
     */
    public static short j2zAckMode(int jmsAckMode, boolean transacted)
    {
        if (transacted)
            return Connection.TRANSACTED;
        switch (jmsAckMode)
        {
            case javax.jms.Session.AUTO_ACKNOWLEDGE:
                return Connection.AUTO_ACKNOWLEDGE;
            case javax.jms.Session.CLIENT_ACKNOWLEDGE:
                return Connection.CLIENT_ACKNOWLEDGE;
            case javax.jms.Session.DUPS_OK_ACKNOWLEDGE:
                return Connection.DUPS_OK_ACKNOWLEDGE;
            case SINGLE_MESSAGE_ACKNOWLEDGE:
                return Connection.SINGLE_MESSAGE_ACKNOWLEDGE;
            default:
                throw new IllegalArgumentException("Invalid acknowledge mode: " + jmsAckMode);
        }
    }
}
