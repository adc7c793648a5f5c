package progress.message.broker;

/**
 * Told of each broker state change by the BrokerStateManager: first
 * stateChanging, where a listener may refuse the change by throwing, then
 * stateChanged once every listener accepted it.
 */
public interface IStateListener
{
    public void stateChanging(int newState) throws Exception;

    public void stateChanged(int newState) throws Exception;
}
