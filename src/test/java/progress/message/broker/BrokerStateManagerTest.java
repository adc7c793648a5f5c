/*
 * Drives the broker state manager directly, with a controller that records each completed or
 * failed transition in a queue and a listener that throws when asked to move to STANDBY. Outcomes
 * arrive through the controller rather than as the return of setState, so each assertion polls the
 * queue for up to 5 seconds. The finally block shuts the manager down and resets the shared
 * instance.
 */
package progress.message.broker;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A transition that a listener refuses fails alone: the next one completes.
 */
public class BrokerStateManagerTest
{
    @Test
    public void aRefusedTransitionLeavesTheNextOneToComplete() throws Exception
    {
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
        IStateController controller = new IStateController()
        {
            public void stateChangeComplete(int state)
            {
                outcomes.add("complete " + state);
            }

            public void stateChangeFailed(Throwable t, int state)
            {
                outcomes.add("failed " + state);
            }
        };
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        try
        {
            bsm.registerListener(new IStateListener()
            {
                public void stateChanging(int newState) throws Exception
                {
                    if (newState == BrokerStatus.STANDBY)
                        throw new Exception("refused");
                }

                public void stateChanged(int newState)
                {
                }
            });
            // Each transition the test asks for is registered with the same controller: 0 to
            // STANDALONE, and STANDALONE and STANDBY in both directions. The expected strings show
            // the state values, 1 for STANDALONE and 6 for STANDBY.
            bsm.registerController(controller, 0, BrokerStatus.STANDALONE);
            bsm.registerController(controller, BrokerStatus.STANDALONE, BrokerStatus.STANDBY);
            bsm.registerController(controller, BrokerStatus.STANDBY, BrokerStatus.STANDALONE);
            bsm.setState(BrokerStatus.STANDALONE, controller);
            assertEquals("complete 1", outcomes.poll(5, TimeUnit.SECONDS));
            bsm.setState(BrokerStatus.STANDBY, controller);
            // The listener's exception surfaces as stateChangeFailed for STANDBY. The following
            // move back to STANDALONE must still complete.
            assertEquals("failed 6", outcomes.poll(5, TimeUnit.SECONDS));
            bsm.setState(BrokerStatus.STANDALONE, controller);
            assertEquals("complete 1", outcomes.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            bsm.shutdown(true);
            BrokerStateManager.resetBrokerStateManager();
        }
    }
}
