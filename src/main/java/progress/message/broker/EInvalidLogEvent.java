/*
 * Base for log-event exceptions such as ECorruptLogEvent and ELogOutOfSequence: subclasses pass
 * their own id through the protected int constructors, while the others use ERROR_ID.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class EInvalidLogEvent extends EGeneralException {

    private static final int ERROR_ID = 144;


    protected EInvalidLogEvent() {
	super(ERROR_ID);
    }

    protected EInvalidLogEvent(String reason) {
	super (ERROR_ID, reason);
    }

    protected EInvalidLogEvent(int id) {
	super(id);
    }

    protected EInvalidLogEvent(int id, String reason) {
	super (id, reason);
    }
}
