package progress.message.broker.durable;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Date;

import progress.message.broker.prAccessor;
import progress.message.resources.prMessageFormat;

/**
 * A trim of a durable subscription's stored messages to those stored after
 * a time; it tells the log as it starts and ends (DurableCCTracker).
 */
public class DurableTrimOp
{
    private final String m_durable;
    private final long m_trimTime;
    private int m_removed = 0;

    public DurableTrimOp(String durable, long trimTime)
    {
        m_durable = durable;
        m_trimTime = trimTime;
    }

    public void setRemoved(int removed)
    {
        m_removed = removed;
    }

    public void sendTrimInvocationInitiated()
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("DURABLE_TRIM_STARTED"),
                                                          new Object[] {m_durable, new Date(m_trimTime)}), 3);
    }

    public void sendTrimInvocationCompleted()
    {
        BrokerComponent.logMessage(prMessageFormat.format(prAccessor.getString("DURABLE_TRIM_DONE"),
                                                          new Object[] {m_durable, m_removed}), 3);
    }
}
