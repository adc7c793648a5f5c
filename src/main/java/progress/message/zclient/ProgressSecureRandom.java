package progress.message.zclient;

import java.security.SecureRandom;

/**
 * The one source of secure random numbers of the broker and its clients.
 */
public final class ProgressSecureRandom
{
    private static final SecureRandom s_random = new SecureRandom();

    private ProgressSecureRandom()
    {
    }

    public static SecureRandom theSecureRandom()
    {
        return s_random;
    }
}
