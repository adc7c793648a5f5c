package progress.message.broker;

/**
 * An element of a queue's list (BaseQueue): a message's, or the token that
 * heads the messages of a priority.
 */
public class QElement
{
    QElement m_prev = null;
    QElement m_next = null;

    /** The element after this one, or null at the end of the list. */
    public QElement getNext()
    {
        return m_next;
    }

    /** Puts this element into the list after prev. */
    void insertAfter(QElement prev)
    {
        m_prev = prev;
        m_next = prev.m_next;
        if (m_next != null)
            m_next.m_prev = this;
        prev.m_next = this;
    }

    /** Puts this element into the list before next. */
    void insertBefore(QElement next)
    {
        insertAfter(next.m_prev);
    }

    /** Takes this element out of its list. */
    void unlink()
    {
        m_prev.m_next = m_next;
        if (m_next != null)
            m_next.m_prev = m_prev;
        m_prev = null;
        m_next = null;
    }

    /** Whether it is in a list. */
    boolean isLinked()
    {
        return m_prev != null;
    }
}
