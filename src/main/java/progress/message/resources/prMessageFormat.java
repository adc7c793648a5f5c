package progress.message.resources;

import java.text.MessageFormat;

/**
 * Fills the {0}, {1} ... places of a prBundle text with their arguments.
 */
public final class prMessageFormat
{
    private prMessageFormat()
    {
    }

    public static String format(String pattern, Object[] args)
    {
        return MessageFormat.format(pattern, args);
    }
}
