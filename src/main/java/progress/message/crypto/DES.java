package progress.message.crypto;

import java.security.GeneralSecurityException;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;

/**
 * DES in ECB mode without padding, over the JDK's JCE. Data is processed in
 * 8 byte blocks; computePad tells how many zero bytes make a length whole
 * blocks.
 */
public final class DES
{
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;

    private static final int BLOCK_SIZE = 8;

    private Cipher m_cipher;

    /**
     * The number of bytes to add to length to make it a multiple of the
     * block size.
     */
    public static int computePad(int length)
    {
        return (BLOCK_SIZE - length % BLOCK_SIZE) % BLOCK_SIZE;
    }

    /**
     * @param mode ENCRYPT or DECRYPT
     * @param key  the 8 byte DES key
     */
    public void init(int mode, byte[] key)
    {
        try
        {
            m_cipher = Cipher.getInstance("DES/ECB/NoPadding");
            m_cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, BLOCK_SIZE, "DES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /**
     * Processes len bytes of in, a multiple of the block size, from inOff
     * into out at outOff.
     *
     * @return the number of bytes written to out
     * @exception IndexOutOfBoundsException if in holds fewer than len bytes from inOff
     */
    public int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        Objects.checkFromIndexSize(inOff, len, in.length);
        try
        {
            return m_cipher.doFinal(in, inOff, len, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }
}
