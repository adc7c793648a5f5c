package progress.message.zclient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A user who proves who he is by his password. Only the password's test
 * pattern, its SHA-256 digest, is kept.
 */
public class ProgressPasswordUser extends ProgressPrincipal
{
    private volatile byte[] m_testPattern;
    private String m_routingNodeName = null;

    public ProgressPasswordUser(String name, String password)
    {
        this(name, testPattern(password));
    }

    /**
     * @param testPattern the test pattern of the user's password
     */
    public ProgressPasswordUser(String name, byte[] testPattern)
    {
        super(name);
        m_testPattern = testPattern;
    }

    public byte[] getTestPattern()
    {
        return m_testPattern;
    }

    /**
     * Changes the user's password to the one of the given test pattern.
     */
    public void setPasswordHash(byte[] testPattern)
    {
        m_testPattern = testPattern;
    }

    /** Whether password is the user's password. */
    public boolean authenticate(String password)
    {
        return MessageDigest.isEqual(m_testPattern, testPattern(password));
    }

    /** The routing node the user stands for, or null. */
    public String getRoutingNodeName()
    {
        return m_routingNodeName;
    }

    public void setRoutingNodeName(String routingNodeName)
    {
        m_routingNodeName = routingNodeName;
    }

    /** The test pattern of password; none (null) for none. */
    private static byte[] testPattern(String password)
    {
        if (password == null)
            return null;
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
