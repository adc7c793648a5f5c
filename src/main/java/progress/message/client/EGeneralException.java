package progress.message.client;

/**
 * Base of the client and broker exception family. Each exception carries the
 * numeric error id that identifies its cause. The family is unchecked, so an
 * exception raised deep inside the broker reaches the handler that knows what
 * to answer without every layer declaring it.
 */
public class EGeneralException extends RuntimeException
{
    private int m_errorId;

    public EGeneralException(int errorId)
    {
        this(errorId, null, null);
    }

    public EGeneralException(int errorId, String reason)
    {
        this(errorId, reason, null);
    }

    public EGeneralException(int errorId, String reason, Throwable cause)
    {
        super(reason, cause);
        m_errorId = errorId;
    }

    /**
     * The numeric error id given at construction.
     */
    public int getErrorId()
    {
        return m_errorId;
    }

    public String toString()
    {
        String msg = getMessage();
        return getClass().getName() + " (" + m_errorId + ")" + (msg == null ? "" : ": " + msg);
    }
}
