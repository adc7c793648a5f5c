package progress.message.crypto;

import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;

/**
 * The SHA-1 digest, over the JDK's provider.
 */
public final class SHA
{
    private final java.security.MessageDigest m_digest;

    public SHA()
    {
        try
        {
            m_digest = java.security.MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EAssertFailure(e);
        }
    }

    public void add(byte[] data)
    {
        m_digest.update(data);
    }

    /**
     * The 20 byte digest of the data added; the digest starts anew.
     */
    public byte[] digest()
    {
        return m_digest.digest();
    }
}
