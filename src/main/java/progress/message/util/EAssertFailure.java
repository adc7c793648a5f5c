package progress.message.util;

/**
 * Thrown where the broker finds that one of its own invariants does not hold.
 */
public class EAssertFailure extends RuntimeException
{
    public EAssertFailure(String reason)
    {
        super(reason);
    }

    public EAssertFailure(Object reason)
    {
        super(String.valueOf(reason));
    }

    public EAssertFailure(Exception cause)
    {
        super(cause);
    }
}
