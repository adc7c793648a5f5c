package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * A message in a queue's list, with the time it was put there.
 */
public class SavableQElement extends QElement
{
    final IMgram m_mgram;
    private final long m_enqueueTime;

    SavableQElement(IMgram m)
    {
        m_mgram = m;
        m_enqueueTime = System.currentTimeMillis();
        m.getBrokerHandle().setPtpEnqueueTime(m_enqueueTime);
    }

    /** When it was put on the queue (ms since the epoch). */
    public long getEnqueueTime()
    {
        return m_enqueueTime;
    }

    public String toString()
    {
        return "SavableQElement " + m_mgram.getGuarenteedTrackingNum();
    }
}
