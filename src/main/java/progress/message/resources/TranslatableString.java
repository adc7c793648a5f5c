package progress.message.resources;

/**
 * A message text held in a prBundle. The class name, width, comment and
 * translatable flag are notes for translators; the broker uses the text only,
 * which toString returns.
 */
public class TranslatableString
{
    private String m_text;

    public TranslatableString(String text, String className, double width, String comment, boolean translatable)
    {
        m_text = text;
    }

    public String toString()
    {
        return m_text;
    }
}
