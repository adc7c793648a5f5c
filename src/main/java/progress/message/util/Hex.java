package progress.message.util;

/**
 * Writes bytes as hexadecimal text, two digits a byte, for debug output.
 */
public final class Hex
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex()
    {
    }

    public static String toString(byte[] data)
    {
        if (data == null)
            return "null";
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++)
        {
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]);
            sb.append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
