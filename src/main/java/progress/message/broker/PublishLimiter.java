package progress.message.broker;

import java.util.HashSet;
import java.util.LinkedList;

import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;

/**
 * Holds a publisher back while out queues that its messages took past their
 * limit hold it, or the flow control manager holds its send to a full queue:
 * the answers to its publishes wait until each of those lets it go. A client waits for the answer to each publish, so it
 * publishes nothing more meanwhile; its other requests and its
 * acknowledgements go on.
 */
public final class PublishLimiter
{
    private final AgentSender m_sender;
    // the out queues (SenderQueue), and the sends the flow control manager holds
    private final HashSet<Object> m_holders = new HashSet<Object>();
    private final LinkedList<IMgram> m_answers = new LinkedList<IMgram>();

    /**
     * @param sender the sender of the publisher's connection
     */
    PublishLimiter(AgentSender sender)
    {
        m_sender = sender;
    }

    /** holder holds the publisher until it releases it. */
    public synchronized void hold(Object holder)
    {
        m_holders.add(holder);
    }

    /** Whether something holds the publisher. */
    public synchronized boolean isHeld()
    {
        return !m_holders.isEmpty();
    }

    /**
     * holder lets go of the publisher.
     *
     * @param notify whether the held answers go now, if nothing else holds
     *        the publisher; else they go with the next answer
     */
    public synchronized void release(Object holder, boolean notify)
    {
        m_holders.remove(holder);
        if (notify)
            sendAnswers();
    }

    /**
     * Sends the answer to a publish, once nothing holds the publisher.
     */
    synchronized void answer(IMgram answer)
    {
        m_answers.addLast(answer);
        sendAnswers();
    }

    private void sendAnswers()
    {
        try
        {
            while (m_holders.isEmpty() && !m_answers.isEmpty())
                m_sender.send(m_answers.removeFirst());
        }
        catch (ENotConnected e)
        {
            m_answers.clear(); // the publisher went
        }
    }
}
