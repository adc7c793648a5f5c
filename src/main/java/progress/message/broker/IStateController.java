package progress.message.broker;

/**
 * An object allowed to make broker state transitions. Every controller
 * registered with the BrokerStateManager hears when a change completes or
 * fails.
 */
public interface IStateController
{
    public void stateChangeComplete(int state);

    public void stateChangeFailed(Throwable t, int state);
}
