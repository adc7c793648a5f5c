package progress.message.zclient;

/**
 * Takes the messages delivered on the subjects it is bound to.
 */
public interface IMessageHandler
{
    public void handleMessage(Session s, Envelope envelope);
}
