package progress.message.msg;

/**
 * A replicated mgram (type 29): the mgram it carries as it is.
 */
public interface IReplicatedMgramHandle
{
    public IMgram getReplicatedMgram();
}
