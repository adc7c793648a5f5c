package progress.message.interbroker;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Temporary message handler of a connect to a neighbor, named after it,
 * that ignores every message it receives.
 */
class TempMessageHandler extends MessageHandler implements IMessageHandler
{
    @Override
    public void handleMessage(Session s, Envelope envelope)
    {
    }

    TempMessageHandler(String name)
    {
        super(null);
        setName("CollectiveConnect " + name + " msg handler");
        try
        {
            replaceHandler(this);
        }
        catch (EGeneralException e)
        {
        }
    }
}
