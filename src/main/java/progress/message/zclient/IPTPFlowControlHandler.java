package progress.message.zclient;

import java.util.Vector;

import progress.message.msg.IMgram;

/**
 * The flow control of the queue (point-to-point) messages sent to a client.
 */
public interface IPTPFlowControlHandler
{
    /**
     * @return whether m is held back instead of being sent
     */
    public boolean interceptBlocked(IMgram m);

    /**
     * Clears the blocks that the expired messages of queue held.
     */
    public void removeExpired(SenderQueue queue, Vector expired);
}
