package progress.message.broker.gs;

import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * The subscription of a remote broker's client context (its id) to a
 * subject, as a global subscribe or a reconcile asks for it, with the
 * request's virtual clock.
 */
public class GSSubscribeEvt
{
    private final long m_id;
    private final ISubject m_subject;
    private final GSVirtualClock m_virtualClock;

    public GSSubscribeEvt(Envelope req, long id, ISubject subject, Label label, String[] messageSelectors, boolean isSelectorAtBroker,
                          GSVirtualClock virtualClock)
    {
        m_id = id;
        m_subject = subject;
        m_virtualClock = virtualClock;
    }

    public long getClientID()
    {
        return m_id;
    }

    public ISubject getSubject()
    {
        return m_subject;
    }

    public GSVirtualClock getVirtualClock()
    {
        return m_virtualClock;
    }

    /**
     * Set where the request names another broker of this one's collective as
     * the one meant; no broker here tells others of a subscription as it is
     * made, so there is nothing to suppress.
     */
    public void setSuppressNotification(boolean suppress)
    {
    }
}
