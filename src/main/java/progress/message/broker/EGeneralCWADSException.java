/*
 * Exception that passes error id -1, a message and an optional cause to EGeneralException.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class EGeneralCWADSException extends EGeneralException {

    public EGeneralCWADSException(String msg) {
	super(-1, msg);
    }

    public EGeneralCWADSException(String msg, Throwable t) {
	super(-1, msg, t);
    }
}
