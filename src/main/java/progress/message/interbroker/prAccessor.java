package progress.message.interbroker;

/**
 * Reads the texts of this package's prBundle.
 */
public final class prAccessor
{
    private static final prBundle s_bundle = new prBundle();

    private prAccessor()
    {
    }

    public static String getString(String key)
    {
        return s_bundle.getText(key);
    }
}
