package progress.message.broker;

import progress.message.zclient.Listener;
import progress.message.zclient.Sender;

/**
 * A connection the broker accepted: it reads with its listener and writes
 * with its sender, through buffers sized within the given bounds.
 */
public interface IBrokerConnection
{
    public IAcceptor getAcceptor();

    public Sender getSender();

    public Listener getListener();

    public int getMaxSendBufferSize();

    public void setMaxSendBufferSize(int size);

    public int getMinSendBufferSize();

    public void setMinSendBufferSize(int size);

    public int getMaxRcvBufferSize();

    public void setMaxRcvBufferSize(int size);

    public int getMinRcvBufferSize();

    public void setMinRcvBufferSize(int size);

    public int getInitialSendBufferSize();

    public void setInitialSendBufferSize(int size);

    public int getInitialRcvBufferSize();

    public void setInitialRcvBufferSize(int size);
}
