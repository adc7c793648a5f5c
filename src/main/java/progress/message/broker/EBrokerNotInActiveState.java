/*
 * Exception passing a fixed ERROR_ID, plus an optional reason, to EGeneralException; only the
 * no-argument constructor is public.
 */
package progress.message.broker;

import progress.message.client.EGeneralException;

public class EBrokerNotInActiveState extends EGeneralException {

    private static final int ERROR_ID = 3000;

    public EBrokerNotInActiveState() {
        super(ERROR_ID);
    }

    private EBrokerNotInActiveState(String reason) {
        super(ERROR_ID, reason);
    }
}
