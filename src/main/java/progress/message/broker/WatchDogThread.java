package progress.message.broker;

import java.util.Timer;
import java.util.TimerTask;

import com.bradetec.mq.components.BrokerComponent;

/**
 * Runs the broker's timers, each once, on one thread of its own.
 */
public final class WatchDogThread extends Timer
{
    WatchDogThread()
    {
        super("WatchDogThread", true);
    }

    /** Runs timer once delay milliseconds passed. */
    public void addRelativeTimer(final Runnable timer, long delay)
    {
        schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    timer.run();
                }
                catch (RuntimeException e)
                {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            }
        }, Math.max(0, delay));
    }
}
