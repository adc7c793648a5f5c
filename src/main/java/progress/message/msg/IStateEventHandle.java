package progress.message.msg;

import progress.message.zclient.IStateEvent;

/**
 * A state event mgram (type 24): the event of the recovery log it carries.
 */
public interface IStateEventHandle
{
    public IStateEvent getStateEvent();
}
