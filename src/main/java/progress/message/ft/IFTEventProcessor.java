package progress.message.ft;

import progress.message.broker.LogEvent;

/**
 * Runs the events that the active broker replicates on the standby.
 */
public interface IFTEventProcessor
{
    /** Runs evt after the events before it, without logging it. */
    public void addEventNoLog(LogEvent evt) throws InterruptedException;
}
