package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * An mgram of a type that is not expected where it arrived.
 */
public class EUnexpectedMgram extends Exception
{
    public EUnexpectedMgram(IMgram mgram)
    {
        super("Unexpected mgram of type " + mgram.getType());
    }
}
