package progress.message.zclient;

/**
 * What was read is not a well-formed mgram.
 */
public class EMgramFormatError extends Exception
{
    public EMgramFormatError(String reason)
    {
        super(reason);
    }
}
