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
    private Throwable m_linkedException;

    public EGeneralException(int errorId)
    {
        this(errorId, null, null);
    }

    public EGeneralException(int errorId, String reason)
    {
        this(errorId, reason, null);
    }

    /**
     * @param cause kept as the linked exception, which getCause returns;
     *        Throwable's own cause stays unset, so initCause may still set it
     */
    public EGeneralException(int errorId, String reason, Throwable cause)
    {
        super(reason);
        m_errorId = errorId;
        m_linkedException = cause;
    }

    /**
     * The numeric error id given at construction.
     */
    public int getErrorId()
    {
        return m_errorId;
    }

    /**
     * The linked exception, else the cause initCause set.
     */
    public Throwable getCause()
    {
        return m_linkedException != null ? m_linkedException : super.getCause();
    }

    public String toString()
    {
        String msg = getMessage();
        return getClass().getName() + " (" + m_errorId + ")" + (msg == null ? "" : ": " + msg);
    }
}
