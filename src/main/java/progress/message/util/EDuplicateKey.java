package progress.message.util;

/**
 * Thrown where a key is added to a collection that holds it already.
 */
public class EDuplicateKey extends Exception
{
    public EDuplicateKey(String key)
    {
        super(key);
    }
}
