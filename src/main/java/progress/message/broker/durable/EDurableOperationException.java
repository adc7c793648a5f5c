package progress.message.broker.durable;

import progress.message.broker.prAccessor;
import progress.message.client.EGeneralException;

/**
 * A management operation on a durable subscription refused: 2 while the
 * subscription is connected, 4 if there is no such subscription, 5 if
 * there is no such browser.
 */
public class EDurableOperationException extends EGeneralException
{
    private final int m_errorCode;

    public EDurableOperationException(int errorCode)
    {
        super(-1, prAccessor.getString("DURABLE_OPERATION_" + errorCode));
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
