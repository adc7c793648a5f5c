package progress.message.zclient;

import java.security.GeneralSecurityException;

/**
 * Encrypts or decrypts message bodies with a secret key.
 */
public interface IMessageProtection
{
    /** The length of the secret key, in bytes. */
    public int getSecretKeyLength();

    /**
     * Readies it to encrypt (mode 1) or decrypt (mode 2) with key.
     */
    public void init(int mode, byte[] key) throws GeneralSecurityException;
}
