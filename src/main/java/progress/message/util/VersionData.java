/*
 * Holds an immutable three-part version whose order decides which of two versions is newer.
 * toString prints it dotted, for example 10.1.3.
 */
package progress.message.util;

/**
 * A product version: major, minor and point, compared in that order.
 */
public class VersionData implements Comparable<VersionData>
{
    private final int m_major;
    private final int m_minor;
    private final int m_point;

    public VersionData(int major, int minor, int point)
    {
        m_major = major;
        m_minor = minor;
        m_point = point;
    }

    public int compareTo(VersionData v)
    {
        // Integer.compare cannot overflow as subtraction can. A later part decides only on a tie,
        // so 2.0.9 is less than 2.1.0.
        int c = Integer.compare(m_major, v.m_major);
        if (c == 0)
            c = Integer.compare(m_minor, v.m_minor);
        return c == 0 ? Integer.compare(m_point, v.m_point) : c;
    }

    public String toString()
    {
        return m_major + "." + m_minor + "." + m_point;
    }
}
