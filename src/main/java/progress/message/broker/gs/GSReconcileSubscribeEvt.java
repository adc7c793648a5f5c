/*
 * Marks a subscribe event as coming from reconciliation; it adds no state or behavior and passes
 * every argument unchanged to GSSubscribeEvt.
 */
package progress.message.broker.gs;

import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

public class GSReconcileSubscribeEvt extends GSSubscribeEvt {

    public GSReconcileSubscribeEvt(Envelope req, long id, ISubject subject, Label label, String[] messageSelectors, boolean isSelectorAtBroker,
            GSVirtualClock virtualClock) {
        super(req, id, subject, label, messageSelectors, isSelectorAtBroker, virtualClock);
    }

}
