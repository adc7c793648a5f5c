package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.zclient.IMessageProtection;

/**
 * The cipher suites that protect message bodies, over the JCE.
 */
public abstract class AbstractCipherSuite
{
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 16;

    /**
     * A new message protection of the default suite: AES with a 128-bit
     * key.
     */
    public static IMessageProtection getNewMessageProtectionInstance() throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        return new IMessageProtection()
        {
            public int getSecretKeyLength()
            {
                return KEY_LENGTH;
            }

            public void init(int mode, byte[] key) throws GeneralSecurityException
            {
                cipher.init(mode, new SecretKeySpec(key, ALGORITHM), new javax.crypto.spec.IvParameterSpec(new byte[16]));
            }
        };
    }
}
