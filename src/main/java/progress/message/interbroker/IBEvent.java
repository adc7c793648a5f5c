package progress.message.interbroker;

import progress.message.zclient.DebugObject;

/**
 * A change of the broker's collective, which the Interbroker's thread
 * processes in the order of the events.
 */
public abstract class IBEvent extends DebugObject
{
    IBEvent()
    {
    }

    protected IBEvent(String debugName)
    {
        super(debugName);
    }

    public abstract void process(Interbroker ib);
}
