/*
 * Collects expired messages in a vector; addMsg only appends, with no limit or duplicate check.
 */
package progress.message.broker;

import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Message;

/**
 * Container for expired messages.
 */

public final class ExpiredMsgContainer extends DebugObject
{

    private Vector expired_messages = new Vector(5 /* initial capacity */, 10);

    ExpiredMsgContainer() {
		// The debug name is passed only when global debugging is on, otherwise null.
		super(DebugState.GLOBAL_DEBUG_ON ? "ExpiredMsgContainer" : null);
    }

    void addMsg(Message msg) {
			expired_messages.addElement(msg);
    }


}
