/*
 * Background thread that repeatedly asks the broker database to clean expired messages, waiting
 * the polling interval between runs until the broker exits or shuts down. The constructor starts
 * it, but start launches the thread only when the configured interval is positive.
 */
package progress.message.broker;

import progress.message.zclient.DebugThread;

public class ExpiredMessageCleaner extends DebugThread {
	private final int m_pollingIntervalInSeconds;
	private final BrokerDatabase m_db;
	
	ExpiredMessageCleaner(BrokerDatabase db, int pollingInterval) {
        super("ExpiredMessageCleaner");
        m_db = db;
		m_pollingIntervalInSeconds = pollingInterval;
        start();
    }

    public static boolean isEnabled() {
    	return Config.EXP_MSG_CLEAN_POLL_INTERVAL > 0;
    }

    public void start() {
		// Enablement follows Config, not the interval passed to the constructor.
		if (isEnabled())
			super.start();
	}

	public void threadMain() throws InterruptedException { 
        if (DEBUG) debug("Thread started. m_pollingInterval = " + m_pollingIntervalInSeconds + " secs,");

		try {
			while (!Broker.exiting && !Broker.isInShutdown()) {
				if (DEBUG) debug("m_pollingInterval = " + m_pollingIntervalInSeconds + " (seconds),");
				
				m_db.runCleaner();
				
				synchronized (this) {
					// wait for the polling interval (given in seconds)
					wait(m_pollingIntervalInSeconds * 1000);   
				}
			}
		} catch (InterruptedException ie) {
			// An interrupt during broker exit ends the thread quietly; otherwise it propagates out
			// of threadMain.
			if (!Broker.exiting) throw ie;		// rethrow
		} finally {
			if (DEBUG) debug("Thread exiting, broker exiting = " + Broker.exiting);
		}
    }
   
}
