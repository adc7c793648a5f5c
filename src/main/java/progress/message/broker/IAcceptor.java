package progress.message.broker;

/**
 * A listening end point of the broker, as the connections it accepted see
 * it.
 */
public interface IAcceptor
{
    public String getAcceptorName();

    public String getURL();
}
