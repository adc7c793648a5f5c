/*
 * Connects the broker's admin session to the global-subscription (GSA) subjects and acts on the
 * requests that arrive on them. setupGSPropagationClientHandlers binds each subject on the
 * registrar's admin connection, either to a dedicated handler object or to this class's own
 * handleMessage. subscribeGSPropagationClientSubjects, which start calls, submits the matching
 * subscriptions on the admin session. handleMessage decodes a GSRequest and passes it to the
 * registrar as a subscribe or unsubscribe event for the remote broker's client. The inner failure
 * handler decodes request-failure reports and passes those addressed to this broker to the
 * GSManager.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public class GSPropagationClient extends DebugObject implements IMessageHandler {

    /**
     * Both setup and subscription reassign this from the registrar, so it always holds the
     * registrar's current admin connection.
     */
    private Connection m_con;
    private Session m_ssn;
    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    /**
     * Constructor
     * 
     * @param reg
     *            admin client registrar
     * @param gsMgr
     *            GSManager
     * @param gstport
     *            GSTransport
     */
    public GSPropagationClient(AgentRegistrar reg, GSManager gsMgr, GSTransport gstport) {
        super("GSPropagationClient");
        m_reg = reg;
        m_manager = gsMgr;
        m_transport = gstport;
    }

    public void start() throws IOException {
        subscribeGSPropagationClientSubjects();
    }

    public void setupGSPropagationClientHandlers() throws IOException {
        // handler for all reliable subscriptions
        m_con = m_reg.getAdminConnection();
        MessageHandler mh = new MessageHandler(this);
        mh.setName("GSA request handler");
        // Subjects bound without their own handler object, here globalSubscribe and
        // globalUnsubscribe, are delivered to this class's handleMessage.
        mh.bind("$ISYS.GSA.globalSubscribe");
        mh.bind("$ISYS.GSA.globalUnsubscribe");
        mh.bind("$ISYS.GSA.globalRequestFailure", new GSRequestFailureHandler());
        mh.bind("$ISYS.GSA.globalPingSubscriptions", new GSPingHandler(m_reg, m_manager, m_transport));
        mh.bind("$ISYS.GSA.globalAdminDelete", new GSAdminDeleteHandler(m_reg, m_manager, m_transport));
        // One reconciliation handler instance serves both the broker-initiated and the
        // admin-initiated reconcile subjects.
        GSReconciliationHandler recH = new GSReconciliationHandler(m_reg, m_manager, m_transport);
        mh.bind("$ISYS.GSA.globalReconcile", recH);
        mh.bind("$ISYS.GSA.globalAdminReconcile", recH);
        mh.bind("$ISYS.GSA.globalReconcileRejects", new GSReconciliationRejectsHandler(m_reg, m_manager, m_transport));
        // This first handler is marked guaranteed, while the IB reconcile handler below is marked
        // non-guaranteed.
        mh.setGuaranteed(true);
        m_con.addMessageHandler(mh);

        // handler for IB reconcile
        mh = new MessageHandler(new GSIBReconciliationHandler(m_reg, m_manager, m_transport));
        mh.setName("GSA IBReconcile handler");
        mh.bind("$ISYS.GSA.globalIBReconcile");
        mh.setGuaranteed(false);
        m_con.addMessageHandler(mh);

    }

    public void subscribeGSPropagationClientSubjects() throws IOException {
        // subscribe to the global subscription channel
        m_con = m_reg.getAdminConnection();
        m_ssn = m_reg.getAdminSession();

        Label reliablelab = new Label();
        reliablelab.setGuaranteed(true);
        Label unreliablelab = new Label();
        unreliablelab.setGuaranteed(false);

        // Only globalSubscribe and globalRequestFailure use the guaranteed label; every other GSA
        // subject is subscribed with the non-guaranteed one.
        m_ssn.submitSubscription("$ISYS.GSA.globalSubscribe", reliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalUnsubscribe", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalRequestFailure", reliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalPingSubscriptions", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalReconcile", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalAdminReconcile", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalReconcileRejects", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalIBReconcile", unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalAdminDelete", unreliablelab);

    }

    // handles incoming global subscribe and unsubscribe requests
    public void handleMessage(Session s, Envelope env) {
        // When the broker is not active the message is dropped without being decoded, so nothing
        // is logged or passed on.
        if (!BrokerStateManager.getBrokerStateManager().isActive()) {
            // broker is not active, just return.
            return;
        }
        // Declared outside the try so the stale-clock handler can tell whether decoding finished
        // before the exception.
        GSRequest req = null;
        try {
            IMgram mgram = env.getMgram();
            DataInput in = mgram.getPayloadInputStreamHandle();
            req = GSRequest.deserialize(in);
            // Always true here; it is passed into every GSSubscribeEvt this method builds.
            boolean isSelectorAtBroker = true;
            if (getDebug()) {
                debug(req.toString());
            }

            // The remote client ID comes from the request's home node and broker, and it is looked
            // up before the opcode branch because both branches need it.
            long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(req.getHomeNodeName(), req.getHomeBrokerName());
            // Any opcode other than these two changes nothing but still reaches the debug
            // "successful" line.
            if (req.getOpCode() == GSRequest.UNSUBSCRIBE) {

                // throw this unsub at the subscription manager
                try {
                    m_reg.unsubscribe(new UnsubscribeEvt(env, clientID, new Subject(req.getTopic()), req.getVirtualClock()));

                } catch (EClientNotRegistered ecnr) {
                    // the remote broker client is not known here; ignore
                    if (getDebug()) {
                        debug(req.opStr() + " - client not registered");
                    }
                }

            } else if (req.getOpCode() == GSRequest.SUBSCRIBE) {

                // make sure the remote broker client exists before subscribing
                m_reg.getGSManager().createRemoteBrokerCC(req.getHomeNodeName(), req.getHomeBrokerName());

                // The label is the GSManager's own label, not one taken from the request, and the
                // request's selectors and virtual clock go into the event unchanged.
                GSSubscribeEvt evt = new GSSubscribeEvt(env, clientID, new Subject(req.getTopic()), m_reg.getGSManager().getLabel(),
                        req.getSelectors(), isSelectorAtBroker, req.getVirtualClock());

                String receivingBrokerName = req.getReceivingBrokerName();
                // Notification is suppressed only when the request names a receiving broker other
                // than this one: with receiving "B2" and Config.BROKER_NAME "B1" it is suppressed,
                // but a null, empty or "B1" name leaves it on.
                if (receivingBrokerName != null && !receivingBrokerName.equals("") && !receivingBrokerName.equals(Config.BROKER_NAME)) {
                    evt.setSuppressNotification(true);
                } else {
                    evt.setSuppressNotification(false);
                }
                // throw this at the subscription manager
                m_reg.subscribeAndWaitForFlush(evt, true, true, null);

            }

            if (getDebug()) {
                debug(req.opStr() + " successful!");
            }

        }
        // the request carries a stale virtual clock
        catch (EOldVirtualClockException eovc) {
            // A request whose virtual clock is older than the one already held is rejected
            // silently and only shows up in debug output.
            if (getDebug()) {
                if (req != null) {
                    debug(req.opStr() + " rejected stale vc:" + eovc);
                } else {
                    debug("req is null. rejected stale vc:" + eovc);
                }
            }
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag, which catching InterruptedException cleared,
            // so code further up the thread can still see the interrupt.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure, including a payload that cannot be decoded, is logged at warning
            // level and the message is not acted on further.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Decodes a report that another broker could not carry out a global subscription request.
     */
    class GSRequestFailureHandler implements IMessageHandler {

        public void handleMessage(Session s, Envelope env) {

            if (!BrokerStateManager.getBrokerStateManager().isActive()) {
                return;
            }

            // These start at -1 and null so that their values are defined even if reading the
            // payload fails partway.
            int eventType = -1;
            GSVirtualClock virtualClock = null;
            int failureCode = -1;

            if (!BrokerStateManager.getBrokerStateManager().isActive()) {
                return;
            }

            try {
                IMgram mgram = env.getMgram();
                DataInput in = mgram.getPayloadInputStreamHandle();
                in.readByte(); // skip the leading marker byte
                // The payload is read strictly in this order: marker byte, event type int, remote
                // node, home broker, reporting broker and topic as UTF strings, then a virtual
                // clock and a failure code int.
                eventType = in.readInt();
                String remoteNode = in.readUTF();
                String homeBroker = in.readUTF();
                String reportingBroker = in.readUTF();
                String topic = in.readUTF();
                try {
                    // If the clock cannot be read, virtualClock stays null and reading goes on
                    // with the failure code; the debug line then shows NO_VC.
                    virtualClock = GSVirtualClock.unserialize(in);
                }
                // just in case a corrupted vc is sent
                catch (IOException e) {
                }
                failureCode = in.readInt();
                if (getDebug()) {
                    debug("Received request failure for: eventType " + eventType + ", remoteNode " + remoteNode + ", homeBroker " + homeBroker
                            + ", topic " + topic + ", failureCode " + failureCode + ", vc " + ((virtualClock != null) ? virtualClock.toString() : "NO_VC"));
                }
                // Only reports whose home broker is this broker are acted on; reports for other
                // brokers are dropped after a debug line.
                if (!homeBroker.equals(Config.BROKER_NAME)) {
                    if (getDebug()) {
                        debug("Ignored request failure for broker " + homeBroker);
                    }
                    return;
                }
                m_manager.onRequestFailure(eventType, remoteNode, topic, virtualClock, failureCode, reportingBroker);

            } catch (Exception e) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }

    }

}
