package progress.message.gr;

import progress.message.broker.IRemoteBroker;

/**
 * A remote broker known to the router manager.
 */
public abstract class RemoteBroker implements IRemoteBroker
{
}
