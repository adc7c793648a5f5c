package progress.message.zclient;

/**
 * A subject: levels separated by '.'. In a subscription's subject '*' stands
 * for exactly one level and '#' for any number of levels, none included.
 */
public class Subject implements ISubject
{
    private String m_subject;

    public Subject(String subject)
    {
        m_subject = subject;
    }

    public String getSubjectString()
    {
        return m_subject;
    }

    public String getJMSName()
    {
        if (!m_subject.startsWith("$Q."))
            return m_subject;
        int node = m_subject.indexOf("::");
        return m_subject.substring(node < 0 ? 3 : node + 2);
    }

    /**
     * Whether the subject subject, which has no wildcards, is one that
     * pattern stands for.
     */
    public static boolean matches(String pattern, String subject)
    {
        return matches(pattern.split("\\.", -1), 0, subject.split("\\.", -1), 0);
    }

    private static boolean matches(String[] pattern, int p, String[] subject, int s)
    {
        if (p == pattern.length)
            return s == subject.length;
        if (pattern[p].equals("#"))
        {
            for (int i = s; i <= subject.length; i++)
            {
                if (matches(pattern, p + 1, subject, i))
                    return true;
            }
            return false;
        }
        return s < subject.length && (pattern[p].equals("*") || pattern[p].equals(subject[s]))
            && matches(pattern, p + 1, subject, s + 1);
    }

    public String toString()
    {
        return m_subject;
    }
}
