package progress.message.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Digests of strings.
 */
public final class MessageDigest
{
    private MessageDigest()
    {
    }

    /**
     * The digest of the UTF-8 bytes of data.
     */
    public static byte[] hash(String data, SHA digest)
    {
        digest.add(data.getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }
}
