package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * General exception which means that events
 * could not be flushed on the broker.
 */
class ECannotFlushEvents extends EGeneralException {

    private static final int ERROR_ID = 1409;

    public ECannotFlushEvents() {
        super(ERROR_ID);
    }

    public ECannotFlushEvents(String reason) {
        super(ERROR_ID, reason);
    }
}
