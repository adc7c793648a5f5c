package progress.message.zclient;

/**
 * The thread that reads what arrives on a connection.
 */
public abstract class Listener extends DebugThread
{
    public Listener(BaseConnection connection)
    {
        super("Listener " + connection);
    }

    public Listener(String name)
    {
        super(name);
    }
}
