package progress.message.util.server;

/**
 * A long that a method hands back to its caller beside its result.
 */
public class LongHolder
{
    private long m_value;

    public LongHolder(long value)
    {
        m_value = value;
    }

    public long getValue()
    {
        return m_value;
    }

    public void setValue(long value)
    {
        m_value = value;
    }
}
