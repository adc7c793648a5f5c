package progress.message.broker;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.bradetec.mq.components.BrokerComponent;

/**
 * Runs the broker's timers, each once, on one thread of its own; timers due
 * at the same time run in the order they were added.
 */
public final class WatchDogThread extends ScheduledThreadPoolExecutor
{
    WatchDogThread()
    {
        super(1, r -> {
            Thread t = new Thread(r, "WatchDogThread");
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs timer once delay milliseconds passed. */
    public void addRelativeTimer(final Runnable timer, long delay)
    {
        schedule(() -> {
            try
            {
                timer.run();
            }
            catch (RuntimeException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    /** Runs no more timers. */
    public void cancel()
    {
        shutdownNow();
    }
}
