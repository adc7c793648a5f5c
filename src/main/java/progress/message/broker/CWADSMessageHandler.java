/*
 * Receives cluster-wide durable subscription events from other brokers, decides whether the
 * sender's view of a durable should override the local one, and applies it to the local durable
 * client context. It also broadcasts local changes and reconciles all durables with a neighbor
 * broker. handleMessage loads each event into the shared m_currentRequest, locks the target,
 * checks okToApplyEvent, then unsubscribes, disconnects, restores or stops delivery. Update
 * events, ping replies and both handshake phases go through compareAndUpdateCC, which locks or
 * registers the durable and disconnects, reconnects and resubscribes it when it differs from the
 * sender's info. Contexts returned locked must be unlocked exactly once.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.durable.CWADSInfo;
import progress.message.broker.durable.CWADSInfoOp;
import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.broker.durable.ICWADSInfo;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.Username;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * The purpose of this class is to provide message handlers for cluster wide durable
 * subscription messages.
 */
public final class CWADSMessageHandler extends DebugObject implements IMessageHandler {

    /**
     * Event type codes carried in an info's type field. handleMessage switches on them, and
     * isStateEventType treats start delivery, stop delivery and disconnect as state events. UPDATE
     * is also the type okToApplyEvent is given when compareAndUpdateCC runs, whatever type the
     * info itself carries.
     */
    public static final int CWADS_UPDATE = 100;
    public static final int CWADS_NEW_PREVIOUS_NOTIFICATION = 104;
    public static final int CWADS_UNSUBSCRIBE = 102;
    public static final int CWADS_DISCONNECT = 103;
    public static final int CWADS_STARTDELIVERY = 111;
    public static final int CWADS_STOPDELIVERY = 113; 

    /**
     * Outcome codes handed to sendReply. Its body is empty, so these values, and the other
     * negative codes in handleMessage's catch clauses, go no further than that call.
     */
    public static final int CWADS_SUCCESS = 0;
    public static final int CWADS_FAILURE = -1;

    /**
     * Marker placed in an info's active or previous uid and appid fields when no broker holds that
     * role. Most checks compare it with equals; compareAndUpdateCC and getSenderPreviousCC use
     * equalsIgnoreCase, and inactiveOnSender treats either field holding it as inactive.
     */
    public static final String CWADS_INACTIVE = "$INACTIVE";

    /**
     * Set once in the constructor from the debug flags under DEBUG_RECONCILE_MASK. It gates the
     * logging of the neighbor handshake and of list-transfer handling, separately from the general
     * DEBUG switch.
     */
    private boolean DEBUG_RECONCILE = false;
    private int DEBUG_RECONCILE_MASK = 0x0200;
    /**
     * Registrar that supplies, locks, registers, connects, disconnects, subscribes and
     * unsubscribes client contexts. It also gives access to the durable manager, security bean and
     * timer managers used here.
     */
    private AgentRegistrar m_reg;
    /**
     * One reusable info object. Every handleMessage call reloads it from the incoming message and
     * passes it to okToApplyEvent and compareAndUpdateCC, so its contents are those of the latest
     * request only.
     */
    private final CWADSInfo m_currentRequest = new CWADSInfo(); 
    
    /**
     * Registers this instance with the registrar as its CWADS handler before reading the debug
     * flags. The debug object gets a name only when global debug is on.
     */
    public CWADSMessageHandler(AgentRegistrar reg) {
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSMessageHandler" : null);
        m_reg = reg;
        m_reg.setCWADSMsgHandler(this);
        DEBUG_RECONCILE =  checkDebugFlags(DEBUG_RECONCILE_MASK);
    }

    /**
     * Handle the inboud CWADS messages from other brokers
     *
     * @param s The broker session on which this CWADS messages was received.
     * @param env The envelope containing the actual message.
     */
    @Override
    public final void handleMessage(Session s,  Envelope env) {

        // Holds the target durable's context while it is locked. The outer finally unlocks it if
        // it is still non-null, so every branch that unlocks it, or hands it to a method that
        // unlocks it, sets it to null first; otherwise the context would be unlocked twice.
        IClientContext targetcc = null; 
        try {
            Message req = env.getMessage();
            // Fills the shared m_currentRequest from the message. Every later step reads the
            // sender, target, type, timestamp and broker names from it.
            m_currentRequest.loadFromRequest(req);
            if (DEBUG) {
                debug("handling request: " + m_currentRequest);
            }
            IClientContext senderCC = null;
            // A missing sender is tolerated here. senderCC then stays null; the delivery-finished
            // notices skip it, and the new-previous case throws on it.
            try {
                senderCC = m_reg.getClient(m_currentRequest.calcSenderClientId());
            } catch (EClientNotRegistered e) {
                // for some cases this is ok.
            } 
            // The target id comes from the request, not from the sender. It is also the id named
            // in delivery-finished mgrams sent back.
            long targetID = m_currentRequest.calcTargetClientId(); 
            // An update needs none of the locking below, because compareAndUpdateCC runs its own
            // lock-or-register loop. It returns before targetcc is set, so the finally has nothing
            // to unlock. A false result means the update was rejected or not applicable;
            // exceptions fall through to the catch clauses.
            if (m_currentRequest.getType() == CWADS_UPDATE) {
                if (!compareAndUpdateCC(null, m_currentRequest)) {
                    sendReply(env, CWADS_FAILURE);
                }
                return;
            }
            // lockContext returns the registered context already locked, or null when the id is
            // unknown here.
            targetcc = m_reg.lockContext(targetID);
            // A registered but non-durable context is not a valid target. It is unlocked and
            // dropped, so the rest of the method treats it exactly like an unknown target.
            if ((targetcc != null) && !targetcc.isDurable()) {
                if (DEBUG) {
                    debug("invalid CWADS event: -\n" + m_currentRequest);
                }
                targetcc.unlock();
                targetcc = null;
            }
            // The apply check runs only when a target exists; each case below handles a null
            // target on its own. Example: a stop delivery whose timestamp is older than the local
            // subscription's, while the durable is active here, is rejected by okToApplyEvent and
            // lands in this branch.
            if (targetcc != null && !okToApplyEvent(targetcc, m_currentRequest, m_currentRequest.getType())) {
                // if we cannot apply the event, reply with a failure
                if (DEBUG) {
                    debug("The okToApplyEvent method determined that this " +
                                    "CWADSEvent cannot be applied" +
                                    " targetcc.getId(): " + targetcc.getId() + " eventType: " +
                                    m_currentRequest.getType() + " durableSMO: " +
                                    m_currentRequest.getDurableSMO());
                }
                // For a rejected disconnect or start delivery, the sender is told that delivery to
                // the target id is finished. The receiving side's
                // handleDeliveryFinishedNotification then drops this broker from the durable's
                // started inbound proxies. Other rejected types get only the failure reply.
                switch(m_currentRequest.getType()) {
                case CWADSMessageHandler.CWADS_DISCONNECT :
                case CWADSMessageHandler.CWADS_STARTDELIVERY :
                    if (senderCC != null) {
                        if (DEBUG) {
                            debug("Sending delivery finished " +
                                      "as a result of innapliccable event: "
                                  + m_currentRequest);
                        }
                        senderCC.sendThrough(
                            MgramFactory.getMgramFactory().buildDeliveryFinished(
                                targetID));
                    }
                    break;
                default:
                    break;    
                }
                sendReply(env, CWADS_FAILURE);
                return;
            }
            
            switch (m_currentRequest.getType()) {
            // Unsubscribe succeeds even when the durable is unknown here. When it is known, its
            // lock is released before the unsubscribe, either by forceDisconnect or directly.
            case CWADS_UNSUBSCRIBE : {
                if (DEBUG) {
                    debug("processing CWADSMessageHandler.CWADS_UNSUBSCRIBE" + 
                                " targetcc: " + targetcc + 
                                " durableSMO: " + m_currentRequest.getDurableSMO());
                }
                if (targetcc != null) {
                    try {
                        // cc keeps the reference after targetcc is cleared, because
                        // forceDisconnect takes over and releases the lock.
                        IClientContext cc = targetcc;
                        // A connected durable is forced off first. forceDisconnect expects the
                        // caller's lock and always releases it, so targetcc is nulled beforehand
                        // to keep the outer finally from unlocking again.
                        if (targetcc.isConnected()) {
                            targetcc = null;
                            forceDisconnect(cc);
                        } else {
                            targetcc.unlock();
                            targetcc = null;
                        }
                        // Runs with the context unlocked. unsubscribe cancels the disconnect
                        // timer, disconnects the registration and removes the subscription without
                        // broadcasting it further.
                        unsubscribe(cc);
                        assertNoTimer(cc);
                    } catch (EClientNotRegistered e) {
                        // the client is already gone
                    }
                }
                sendReply(env, CWADS_SUCCESS);
                break;
            }
            case CWADS_DISCONNECT : {
                if (DEBUG) {
                    debug("processing CWADSMessageHandler.CWADS_DISCONNECT" +
                                " targetcc: " + targetcc + 
                                " durableSMO: " + m_currentRequest.getDurableSMO());
                }
                // A disconnect for a durable not registered here, or not durable, is reported as a
                // failure.
                if (targetcc == null) {
                    sendReply(env, CWADS_FAILURE);
                    break;
                }
                // The registrar is prepared while the lock is still held. The lock is then
                // released because disconnect freezes the proxy and synchronizes on the context's
                // sync object on its own.
                m_reg.prepareDisconnect(targetcc.getId());
                targetcc.unlock();
                try {
                    // true makes the disconnect deferred when this broker is itself the durable's
                    // restoring broker: disconnect then only flags the context to disconnect after
                    // the final remote restore.
                    disconnect(targetcc, true);
                } finally {
                    assertNoTimer(targetcc);
                    // Cleared in the finally because the lock was already released above; leaving
                    // it set would unlock twice in the outer finally.
                    targetcc = null;
                }
                sendReply(env, CWADS_SUCCESS);
                break;
            }
            case CWADS_NEW_PREVIOUS_NOTIFICATION : {
               if (DEBUG) {
                    debug("processing CWADSMessageHandler." + 
                        "CWADS_NEW_PREVIOUS_NOTIFICATION calling" +
                        " targetcc: " + targetcc + 
                        " durableSMO: " + m_currentRequest.getDurableSMO());
                }
                // The sender's id is the new previous broker being announced, so a missing sender
                // cannot be handled. The exception leaves through the outer finally, which still
                // unlocks targetcc.
                if (senderCC == null) {
                    throw new NullPointerException("IClientContext senderCC is " + 
                        "null at " + CWADSMessageHandler.class.getName() + 
                        ".handleMessage(Session s, Envelope env)" );
                }
                // This branch sends no reply, and it leaves targetcc set so the outer finally
                // unlocks it. The helper takes the lock a second time around the notification.
                if (targetcc != null) {  
                    handleNewPreviousBrokerNotification(targetcc, senderCC.getId());
                }    
                break; 
            }
            case CWADS_STARTDELIVERY : { 
                if (DEBUG) {
                    debug("processing CWADSMessageHandler.CWADS_STARTDELIVERY" +
                                " targetcc: " + targetcc + 
                                " durableSMO: " + m_currentRequest.getDurableSMO()+
                        " activecc: " + 
                        ((targetcc != null)? targetcc.getCWADSActiveBroker(): null));
                }
                // Start delivery for a durable unknown here: the sender is told at once that
                // delivery to the target is finished, and the request is reported as failed.
                if (targetcc == null) {
                    if (senderCC != null) {
                        senderCC.sendThrough(
                            MgramFactory.getMgramFactory().buildDeliveryFinished(
                                targetID));
                    }
                    sendReply(env, CWADS_FAILURE);
                    break;
                }                   
                // queue a remote restore for the durable
                m_reg.getRemoteRestoreManager().enqueueRemoteRestore(targetcc);
                sendReply(env, CWADS_SUCCESS);
                break;
            }
            case CWADS_STOPDELIVERY : {
                if (DEBUG) {
                    debug("processing CWADSMessageHandler.CWADS_STOPDELIVERY" +
                                " targetcc: " + targetcc + 
                                " durableSMO: " + m_currentRequest.getDurableSMO());
                }
                if (targetcc == null) {
                    sendReply(env, CWADS_FAILURE);
                    break;
                }
                // Set only when the request carries strict message order and this broker is the
                // durable's own restoring broker, which shows as the restoring context being the
                // durable's own context.
                boolean inSMORestore = false;
                if (m_currentRequest.getDurableSMO()) {
                    IClientContext restoring = targetcc.getCWADSRestoringBroker();
                    if (restoring != null && restoring.getId() == targetcc.getId() ) {
                        if (DEBUG) {
                            debug("Ignoring STOP_DELIVERY while in the middle" +
                                      " of remote restore for targetcc.getId(): " 
                                  + targetcc.getId());
                        }
                        inSMORestore = true;
                    }
                }
                // During such a restore, stopping delivery is skipped, but the request is still
                // reported as successful.
                if (!inSMORestore) {
                    targetcc.stopDelivery();
                }
                sendReply(env, CWADS_SUCCESS);
                break;
            }
            default: {
                // Unknown event types are wrapped in an exception only so that the log records the
                // type and order flag together with a stack trace.
                Exception e = new Exception (
                    "CWADSMessageHandler received unknown type event.  " +
                    "type = " + m_currentRequest.getType() +
                    " durableSMO: " + 
                    m_currentRequest.getDurableSMO());
                BrokerComponent.getComponentContext().logMessage(e, 2);
                sendReply(env, CWADS_FAILURE);
                break;
            }
            }
        } catch (EInvalidSubjectSyntax e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, CWADSMessageHandler.CWADS_FAILURE);
        } catch (EClientNotRegistered e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, -10);
        } catch (EInvalidTTLException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, -24);
        } catch (ParseException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, -22);
        } catch (InterruptedException e) {
            sendReply(env, CWADS_FAILURE);
            if (DEBUG) {
                debug("CWADSMessageHandler interrupted...see below" + 
                            " trace for more details");
            }
            if (DEBUG) {
                e.printStackTrace();
            }
            // Restores the interrupt flag cleared by catching the exception, so code further up
            // this thread still sees the interrupt.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        } catch (TokenMgrError e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, -22);
        } catch (EAssertFailure e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, -22);
        } catch (EConnectFailure e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            sendReply(env, CWADS_FAILURE);
        } finally {
            // Releases the target's lock on every path that still holds it, including returns and
            // exceptions not caught above.
            targetccUnlockCheckingNull(targetcc);
        }
    }
    
    /**
     * Takes the target's lock around the notification so the lock is released even when the
     * handler throws. A null target is a no-op.
     */
    private final void handleNewPreviousBrokerNotification(IClientContext targetcc, long senderID)
            throws InterruptedException {
        if (targetcc == null) {
            return;
        }
        targetcc.lock();
        try {
            targetcc.handleNewPreviousBrokerNotification(senderID);   
        } finally {
            targetcc.unlock();
        }
    }
    
    /**
     * Every outcome path in handleMessage ends here. The body is empty, so the envelope and code
     * are dropped.
     */
    private final static void sendReply(Envelope req, int retcode) {
        // replies are not sent
    }

    /**
     * In response to receiving a CWADSMessageHandler.CWADS_UNSUBSCRIBE mgram, 
     * this method performs a local unsubscribe of the durable subscription.
     */
    private void unsubscribe(IClientContext targetcc) 
        throws EClientNotRegistered, EOldVirtualClockException, InterruptedException  {
        // Called with the context unlocked, both from handleMessage and for obsolete durables
        // after phase II of the handshake. A context without a durable subscription is left
        // untouched.
        if (targetcc == null) {
            return;
        }
        BrokerSubscription bs = targetcc.getDurableBrokerSubscription(); 
        if (bs != null) {
            if (DEBUG) {
                debug("executing CWADS_UNSUBSCRIBE for \n subject = " +
                      bs.getSubject() +  "\n timestamp = " +
                      bs.getCreationTime() + "\n user = " + targetcc.getUid() + "/" +
                      targetcc.getAppid());
            }
            // The disconnect timer is cancelled before the registration is closed, so that
            // assertNoTimer afterwards finds no running timer for this id.
            m_reg.cancelDisconnectTimer(targetcc);
            m_reg.disconnect(targetcc.getId(), false);  // close out the registration.
            // Builds the unsubscribe with no envelope. It carries the suppress-propagation flag,
            // the same flag set on subscriptions built from remote info, so the local unsubscribe
            // is not broadcast again.
            UnsubscribeEvt evt = 
                    new UnsubscribeEvt(null, targetcc.getId(), bs.getSubject());
            evt.setSuppressCWADSPropagation(true);
            m_reg.unsubscribe(evt); 
            assertNoTimer(targetcc);
        }
    }
    
    /**
     * Expects the context unlocked. It returns at once if the context is not connected, and it
     * ignores an unregistered context. Callers that want a restore in progress to finish first
     * pass durableSMOSensitive as true.
     */
    private void disconnect(IClientContext targetcc, boolean durableSMOSensitive) {
        try {
            if (!targetcc.isConnected()) {
                return;
            }
            try {
                // freeze the proxy while deciding whether the disconnect
                // has to wait for a remote restore to finish
                targetcc.getProxyingHandle().freezeProxy();

                synchronized (targetcc.getSyncObj()) {
                    // Deferral applies only when the restoring broker is the durable's own
                    // context, meaning this broker is restoring. The context is flagged to
                    // disconnect after its final remote restore, and nothing is disconnected now.
                    if (durableSMOSensitive && 
                        (targetcc.getCWADSRestoringBroker() != null &&
                        targetcc.getCWADSRestoringBroker().getId() == 
                        targetcc.getId())) {
                        if (DEBUG) {
                            debug("setDisconnectAfterFinalRemoteRestore" +
                                      " for targetcc.getId(): " +
                                      targetcc.getId());
                        }
                        targetcc.setDisconnectAfterFinalRemoteRestore(true);
                        return;
                    }
                }
            } finally {
                targetcc.getProxyingHandle().unfreezeProxy();
            }
            // Order matters: the registrar is prepared, the pending disconnect timer is cancelled,
            // then the registration is disconnected, which keeps a timer from firing for a context
            // already gone.
            m_reg.prepareDisconnect(targetcc.getId());    // prepare agent registrar    
            m_reg.cancelDisconnectTimer(targetcc);
            m_reg.disconnect(targetcc.getId(), true); 
            return;
        } catch (EClientNotRegistered e) {
            // this we ignore...the cc must have deregistered
        } 
    }

    /**
     * Turns remote info into a local selector subscription. The single selector is wrapped in a
     * one-element array, and the request envelope is null when called from compareAndUpdateCC.
     */
    private final SubscribeEvtForSelector createSubscribeEvtFromInfo(Envelope req, ICWADSInfo info) {
        SubscribeEvtForSelector evt = new SubscribeEvtForSelector(
            req, 
            info.getId(),
            info.getSubject(),
            info.getLabel(),
            new String[]{info.getSelector()},
            info.getSelectorAtBroker());
        // set the creationtime to the sender's, so the timestamp of
        // the subscription stays the same across the cluster.
        evt.setCreationTime(info.getTimestamp());
        // Strict order and time-to-expire are copied so that hasSubscriptionChanged finds no
        // difference on the next comparison. Suppressed notification and propagation keep the
        // subscription made here from being announced back to the cluster.
        evt.setDurableStrictMessageOrder(info.getDurableSMO());
        evt.setTTE(info.getTTE());
        evt.setSuppressNotification(true);
        evt.setSuppressCWADSPropagation(true);
        return evt;
    }

    /**
     * Create a ClientSecurityContext for a remote broker subscription
     */
    private ClientSecurityContext createClientSecurityContext (
            String uid, String appid, long targetccid) throws IOException {
        // Without security the principal is a plain username built from the uid. With security it
        // is looked up in the security bean and may come back null.
        Principal principal = null;
        if (!progress.message.broker.Config.ENABLE_SECURITY) {
            principal = new Username(uid);
        } else {
            principal = m_reg.getSecurityBean().getUser(uid);
        }
        // An unknown user under security may be an external one. The external user cache is
        // refreshed for this uid alone and the lookup repeated.
        if (progress.message.broker.Config.ENABLE_SECURITY && principal == null) {
            // the user may be external: refresh external users and try once more
            try {
                if (progress.message.broker.Config.ENABLE_SECURITY) {
                    String[] user = new String[] { uid };
                    Broker.getBroker().getSecurityCache().updateExternalUsers(user);
                    principal = m_reg.getSecurityBean().getUser(uid);
                }
            } catch (Throwable t) {
                // A failed refresh is logged with the uid, and if the user is still unknown the
                // same message is logged again, so both can appear for one call. The context is
                // then built with a null principal.
                Object[] obj = new Object[] { uid };
                String s = prMessageFormat.format(prAccessor.getString("STR363"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 1);
            } 
            // if still no principal, log it
            if (principal == null) {
                Object[] obj = new Object[] { uid };
                String s = prMessageFormat.format(prAccessor.getString("STR363"), obj);
                BrokerComponent.getComponentContext().logMessage (s, 1);
            }
        }
        // No cipher suite lists are given. The security flags come straight from the broker
        // configuration, so the context reflects global settings, not the remote broker's.
        ClientSecurityContext csc = new ClientSecurityContext(
                                            principal,
                                            uid,
                                            appid,
                                            targetccid,
                                            progress.message.broker.Config.ENABLE_SECURITY,
                                            progress.message.broker.Config.ENABLE_QOPSECURITY,
                                            null,    // enabled cipher suites 
                                            null,    // excluded cipher suites 
                                            -1);
        
        return csc;
    }
    
    /**
     * Before broadcasting start delivery, each active neighbor whose context is in a state other
     * than -1 or 0 is recorded as a started inbound proxy of the durable. The list is built even
     * when the hook is not set.
     */
    final void sendCWADSStartDelivery(IClientContext cc) {   
        INeighbor[] neighbors = InterbrokerHook.getActiveNeighbors();  
        for(int n=0; n< neighbors.length; n++) {
            IClientContext ncc = neighbors[n].getClient(); 
            if (ncc != null) {
                try {
                    // The neighbor is locked while its state is read and the proxy is recorded, so
                    // its state cannot change in between; the finally releases it on every path.
                    ncc.lock();
                    switch (ncc.getState()) {
                    case -1:
                    case 0:   
                        break;
                    default:
                        if (DEBUG) {
                            debug("Sending start delivery to: " +
                                  CWADSInfoHelper.getUidAppid(ncc) + " for: " + 
                                  CWADSInfoHelper.getUidAppid(cc));
                        }
                         cc.getProxyingHandle().
                             addStartedInboundProxy(ncc.getId());
                    }
                } finally {
                    ncc.unlock();
                } 
            }
        }
        // InterbrokerHook may not be set; then there is nobody to notify.
        if (InterbrokerHook.isSet()) {
            // A durable without a subscription has nothing to announce, so nothing is broadcast
            // even though started proxies may already have been recorded above.
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null) {
                return;
            }
            // notify other brokers using InterbrokerHook.
            InterbrokerHook.notifyCWADSEvent(CWADS_STARTDELIVERY, cc, bs);
        }
    }
    
    final void sendCWADSStopDelivery(IClientContext cc) {   
        // Stop delivery is only broadcast; unlike start delivery, no proxy bookkeeping is done for
        // neighbors.
        if (InterbrokerHook.isSet()) {
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null) {
                return;
            }
            // notify other brokers using InterbrokerHook.
            InterbrokerHook.notifyCWADSEvent(CWADS_STOPDELIVERY, cc, bs);
        }
    }
    
    /**
     * Tells one broker, not the whole cluster, that remote restore phases are done for the
     * durable. The payload carries the durable's client id, which
     * handleRemoteRestorePhasesDoneMgram reads back as a long.
     */
    final void sendRemoteRestorePhasesDone(IClientContext target,
      IClientContext durable) {
        if (!InterbrokerHook.isSet()) {
            return;
        }
        if (DEBUG) {
            debug("Sending remote restore done to:" +
              CWADSInfoHelper.getUidAppid(target) + " for: " + 
              CWADSInfoHelper.getUidAppid(durable));
        }
        target.sendPriorityPush(
            MgramFactory.getMgramFactory().buildRemoteRestorePhasesDoneMgram(
                durable.getId()), 
            0, 
            9);
    }
    
    /**
     * The durable is locked while its subscription is read and the notice is broadcast. The early
     * return inside the try still unlocks it through the finally. Receivers handle it in
     * handleMessage's new-previous case.
     */
    final void sendNewPreviousBrokerNotification(IClientContext durable) {
        if (InterbrokerHook.isSet()) {
            try { 
                durable.lock(); 
                BrokerSubscription bs = durable.getDurableBrokerSubscription();
                if (bs == null) {
                    return;
                }
                if (DEBUG) {
                    debug("Broadcasting CWADS_NEW_PREVIOUS_NOTIFICATION for: " +
                            CWADSInfoHelper.getUidAppid(durable));
                }
                // notify other brokers using InterbrokerHook.
                InterbrokerHook.notifyCWADSEvent(
                        CWADS_NEW_PREVIOUS_NOTIFICATION, durable, bs);
            } finally {
                durable.unlock();
            }
        }
    }
    
    /**
     * Same locking pattern as the new-previous broadcast. Receivers run the update through
     * compareAndUpdateCC, which may reconnect or resubscribe their copy of the durable.
     */
    final void sendCWADSUpdate(IClientContext durable) {
        // InterbrokerHook may not be set; then there is nobody to notify.
        if (InterbrokerHook.isSet()) {
            try { 
                durable.lock(); 
                BrokerSubscription bs = durable.getDurableBrokerSubscription();
                if (bs == null) {
                    return;
                }
                if (DEBUG) {
                    debug("Broadcasting CWADS_UPDATE for " +
                                CWADSInfoHelper.getUidAppid(durable));
                }
                // notify other brokers using InterbrokerHook.
                InterbrokerHook.notifyCWADSEvent(CWADS_UPDATE, durable, bs);
            } finally {
                durable.unlock();
            }
        }
    }
    
    /**
     * Unlike the other broadcasts, this one neither checks that the hook is set nor locks the
     * durable. The caller supplies the subscription, which may already be gone from the context.
     */
    final void sendCWADUnsubscribe(IClientContext durable, BrokerSubscription bs) {
        if (DEBUG) {
            debug("Broadcasting CWADS_UNSUBSCRIBE for " + 
                        CWADSInfoHelper.getUidAppid(durable));
        }
        InterbrokerHook.notifyCWADSEvent(CWADS_UNSUBSCRIBE, durable, bs);
    }

    /**
     * Tells the cluster the durable disconnected here. Receivers run the okToApplyEvent check and,
     * if it applies, disconnect their copy with strict-order deferral.
     */
    final void sendCWADSDisconnect(IClientContext cc) 
        throws EGeneralCWADSException
    {
        // InterbrokerHook may not be set; then there is nobody to notify.
        if (InterbrokerHook.isSet()) {
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null) {
                return;
            }
            if (DEBUG) {
                debug("Sending CWADS Disconnect for: " +
                            CWADSInfoHelper.getUidAppid(cc));
            }
            // notify other brokers using InterbrokerHook that the
            // durable has disconnected locally.
            InterbrokerHook.notifyCWADSEvent(CWADS_DISCONNECT, cc, bs);
        }
    }
    

    /**
     * This method will send a CWADS_PING mgram via the durable manager,
     * wait for a reply and update the local durable from it.
     */
    final void sendCWADSPingRequest(long id, IClientContext target, long preemptingRootId)
        throws EGeneralCWADSException {
        // Does nothing when there is no interbroker hook. An interrupt during the ping becomes an
        // EGeneralCWADSException. The reply is run through compareAndUpdateCC with no envelope,
        // and its boolean result is not checked, so a rejected update is not an error here.
        if (!InterbrokerHook.isSet()) {
            return;
        }
        CWADSPingReplyOp returnResult = null;
        try {
            returnResult = pingInternal(target, id, preemptingRootId);
        } catch (InterruptedException e) {
            throw new EGeneralCWADSException(
                    "CWADS PING CANCELLED " + e.toString()); 
        } 
        // if all is good then update from the reply
        try {
            if (DEBUG) {
                debug("Comparing and updating as result of ping.");
            }
            // Any exception from the update, checked or runtime, is rethrown as an
            // EGeneralCWADSException whose message includes the original one.
            compareAndUpdateCC(null, returnResult);
        } catch (Exception e) {
            EGeneralCWADSException ex = new EGeneralCWADSException(
                    "Failed to update durable subscription information: " +
                    e.getMessage(),e);
            ex.initCause(e);
            throw ex;
        }
    } 
        
    /**
     * Transmit the ping reaquest, recieve the reply, or throw
     * an exception.
     */
    private final CWADSPingReplyOp pingInternal(IClientContext target, 
                                                long durableId,
                                                long preemptingRootClientId)
        throws EGeneralCWADSException, InterruptedException { 

        // Sends one ping mgram through the durable manager to the target's uid and waits for the
        // replies. The durable id and the preempting root client id travel in the ping.
        DurableManager durmgr = 
            AgentRegistrar.getAgentRegistrar().getDurableManager();

        if (DEBUG) {
            debug("sending ping to " + target.getUid() + "/" + 
                    target.getAppid() + "for: " + 
                    CWADSInfoHelper.getUidAppid(durableId));
        }
        Collection result = null;
        try {
            IMgram pingOp = 
                CWADSPingOp.makeMgram(durableId, preemptingRootClientId); 
            // The mgram is synced before it is handed to the durable manager.
            pingOp.sync();
            result = 
            durmgr.performCWADSRequest(target.getUid(), pingOp);
            
        } catch (EDurableOperationException e) {
            throw new EGeneralCWADSException(
                    "CWADS PING CANCELLED " + e.toString(), e); 
        } catch (Exception e) {
            throw new EGeneralCWADSException(
                    "CWADS PING CANCELLED 100", e);
        }        
        // check return code.
        if (result == null) {
            throw new EGeneralCWADSException("CWADS PING CANCELLED 100");
        }
        // Every reply must carry error code 0, and the first nonzero one aborts the ping. When all
        // succeed, the last reply in iteration order is returned; an empty collection counts as
        // failure.
        Iterator iter = result.iterator();
        CWADSPingReplyOp returnResult = null;
        while(iter.hasNext()) {
            CWADSPingReplyOp reply = (CWADSPingReplyOp) iter.next();
            if (reply.getErrorCode() != 0) {
                if (DEBUG) {
                    debug("ping failed " + reply.getErrorCode());
                }
                throw new EGeneralCWADSException(
                    "CWADS PING FAILED " + reply.getErrorCode());
            }
            if (DEBUG) {
                debug("ping reply received " + reply.toString());
            }
            returnResult = reply;
        }
        if (returnResult == null) {
            throw new EGeneralCWADSException("CWADS PING FAILED 3");
        }
        return returnResult;
    }
    
    
    
    /**
     * returns if the intended update matches local info. 
     */
    private final boolean compareToLocalInfo(ICWADSInfo info, IClientContext cc) {
        // Returns true only when nothing needs updating: a local subscription exists, creation
        // timestamps match, no subscription attribute differs, and both the active and previous
        // broker names agree. Any unsubscribe info always gives false, because
        // hasSubscriptionChanged treats it as a change.
        BrokerSubscription bs = cc.getDurableBrokerSubscription();
        if (bs == null) {
            if (DEBUG) {
                debug("CWADSListXferOp found no durable subscription for this cc");
            }
            return false;
        } 
        if (DEBUG) {
            debug("CWADSInfo cc's active is " + cc.getCWADSActiveBroker() + 
                        "\nprevious is " + cc.getCWADSPreviousBroker() );
        }
        if (info.getTimestamp() != bs.getCreationTime()) {
            if (DEBUG) {
                debug("CWADSInfo creation times do not match " + 
                            info.getTimestamp() + " vs. " + bs.getCreationTime());
            }
            return false;
        }
        if (hasSubscriptionChanged(info, bs)) {
            return false;
        }
        // In info, this broker is named by the broker uid with appid "Broker". Locally, a
        // non-interbroker active or previous context stands for this broker, so the two forms are
        // compared crosswise below.
        IClientContext activecc = cc.getCWADSActiveBroker();
        IClientContext previouscc = cc.getCWADSPreviousBroker();

        // check the cc's here to make sure they're consistant
        // with the timestamps.
        if (activecc == null && (!info.getActiveUid().equals(CWADS_INACTIVE))) {
            if (DEBUG) {
                debug("CWADSInfo active's do not match, local is inactive," +
                            " but remote is not");
            }
            return false;
        }
        if (activecc != null) {
            if (activecc.isInterbroker())  {
                // An interbroker active broker matches on uid and appid. One exception: if the
                // durable will disconnect after its final remote restore and the sender already
                // says inactive, the mismatch is accepted.
                if (cc.getDisconnectAfterFinalRemoteRestore() 
                        && info.getActiveUid().equals(CWADS_INACTIVE)) {
                    if (DEBUG) {
                        debug("CWADSInfo: Remote restore in progress with " +
                                  "deferred disconnect: Mismatch active cc ok from previous.");
                    }
                } else if ((!info.getActiveUid().equals(activecc.getUid())) ||
                (!info.getActiveAppid().equals(activecc.getAppid()))) {
                    return debugActiveCcsNotMatch();
                }
            } else if ((!info.getActiveUid().equals(Config.BROKER_UID)) ||
            (!info.getActiveAppid().equals("Broker"))) {
                return debugActiveCcsNotMatch();
            }
        }
        // Previous brokers follow the same rules as active ones, without the deferred-disconnect
        // exception. A local previous broker against a remote inactive one fails the uid
        // comparison.
        if (previouscc == null && (!info.getPreviousUid().equals(CWADS_INACTIVE))) {
            if (DEBUG) {
                debug("CWADSInfo previous cs do not match, local is null," +
                            " but remote is not.");
            }
            return false;
            
        }    
        if (previouscc != null) {
            if (previouscc.isInterbroker())  {
                if ((!info.getPreviousUid().equals(previouscc.getUid())) ||
                (!info.getPreviousAppid().equals(previouscc.getAppid()))) {
                    return debugPreviousCcsNotMatch();
                }
            } else if ((!info.getPreviousUid().equals(Config.BROKER_UID)) ||
            (!info.getPreviousAppid().equals("Broker"))) {
                return debugPreviousCcsNotMatch();
            }
        }
        return true;
    }
    
    /**
     * Logs and returns false, so mismatch branches can return its result directly.
     */
    private boolean debugActiveCcsNotMatch() {
        if (DEBUG) {
            debug("CWADSInfo active ccs do not match");
        }
        return false;
    }
    
    /**
     * Same as the active variant, for the previous broker check.
     */
    private boolean debugPreviousCcsNotMatch() {
        if (DEBUG) {
            debug("CWADSInfo previous ccs do not match");
        }
        return false; 
    }
    
    /**
     * This method returns true if the local durable subscription already
     * matches the remote info or has been updated from it, false otherwise.
     */
    private final boolean compareAndUpdateCC(Envelope req, ICWADSInfo info) 
        throws EClientNotRegistered, EConnectFailure, 
            EInvalidSubjectSyntax, InterruptedException, 
            IOException, ESecurityPolicyViolation, ParseException {
        // Brings the local durable in line with remote info. It returns false if a named broker is
        // unknown, the event is invalid or okToApplyEvent rejects it, and true if the durable
        // already matched or was reconnected and resubscribed. A loop first reaches a locked
        // context with a registry update begun; the second part rewires brokers, connects and
        // subscribes.
        if (DEBUG) {
            debug("Comparing and updating cc: Remote info: " + info);
        }
        IClientContext targetcc = null;
        // make sure the active and previous brokers are known to the registrar
        try {
        long activeid = -1;
        // Both named brokers must be registered here unless they are this broker; populateClient
        // throws otherwise, and nothing has been locked yet when false is returned.
        if (!info.getActiveUid().equalsIgnoreCase(CWADS_INACTIVE)) {
            String activeUid = info.getActiveUid();
            String activeAppid = info.getActiveAppid();
            populateClient(activeUid, activeAppid);
        }
        long previousid = -1;
        if (!info.getPreviousUid().equalsIgnoreCase(CWADS_INACTIVE)) {
            String previousUid = info.getPreviousUid();
            String previousAppid = info.getPreviousAppid();
            populateClient(previousUid, previousAppid);
        }
        } catch (EClientNotRegistered e) {
            //The clientid passed to getClient must not have been valid
            return false;
        }
         
        // needsUnlock tracks whether this thread holds the target's lock, so the finally blocks
        // release it only when held. lockingError limits the first finally to exception exits; a
        // normal break leaves the lock held for the second part.
        boolean needsUnlock = false;
        boolean lockingError = false;
        try {
            
        // Each pass starts from a fresh lock. Every continue first releases the lock or hands it
        // to a method that does. The loop ends by returning, or by breaking with the lock held and
        // the registry update begun.
        re_loop : while (true) { 
            needsUnlock = false;   
            targetcc = m_reg.lockContext(info.getId()); 
            // Rejects a registered non-durable context, and an unknown id whose appid does not
            // start with $DURABLE$. Only durable-named infos can create a new context here.
            if (((targetcc != null) && !targetcc.isDurable()) 
                || ((targetcc == null) && !info.getAppid().startsWith("$DURABLE$"))) {
                BrokerComponent.logMessage("Invalid CWADS UPDATE event -\n" + info, 
                    BrokerComponent.getLevelWarning());
                targetccUnlockCheckingNull(targetcc);
                return false;
            }
            // First sight of this durable on this broker. registerAndLock returns it already
            // locked, just as lockContext would.
            if (targetcc == null) {
                // first time this durable is known here
                if (DEBUG) {
                    debug("Registering new cc for: " + info);
                }
                ClientSecurityContext csc = 
                    createClientSecurityContext(
                        info.getUid(), info.getAppid(), info.getId());
                targetcc = m_reg.registerAndLock(info.getId(), csc, null);
            }
            if (DEBUG) {
                try {
                    CWADSInfo localInfo = new CWADSInfo(targetcc);
                    debug("Comparing and updating local info is: " + localInfo);
                } catch (ESubscriptionNotFound esnf) {
                    debug("Comparing and updating locally has null subscription: " +
                            targetcc, esnf);
                }
            }   
            needsUnlock = true;
            needsUnlock = false;
            // A true result means another thread's registry update was waited for. The code treats
            // the lock as no longer held, since it restarts without unlocking.
            if (targetcc.waitForRegistryUpdate()) {
                if (DEBUG) {
                    debug("compareAndUpdate waited for registry update to complete ... starting over");
                }
                continue re_loop;
            }
            needsUnlock = true;
            // If local and remote already agree there is nothing to change, so no connect or
            // subscribe happens and the registry update is never begun.
            if (compareToLocalInfo(info, targetcc)) {
                if (DEBUG) {
                    debug("Local and remote info agree returning" +
                                " without connecting: info= " + info);
                }
                targetcc.unlock();
                needsUnlock = false;
                return true;
            }
            // The sender says the durable is active there, while locally another broker is
            // recorded as active and the durable is actively connected. The local active broker is
            // pinged to confirm its claim before anything is overridden.
            if (CWADSInfoHelper.activeAtSender(info) && 
                    (targetcc.getCWADSActiveBroker() != null) &&  
                    (!CWADSInfoHelper.locallyActiveOnSender(targetcc, info)) 
                    && (targetcc.isActivelyConnected())) {
                // both sides disagree about the active broker...now ping. 
                try {
                    // The local view is snapshotted before the lock is released for the ping. It
                    // is compared again afterwards to see whether the ping changed anything.
                    CWADSInfo currentInfo = new CWADSInfo(targetcc);
                    IClientContext activecc = 
                        targetcc.getCWADSActiveBroker();
                    if (DEBUG) {
                        debug("sending ping to " + activecc.getUid()
                                + "/" + activecc.getAppid());
                    }
                    // release the lock while pinging
                    targetcc.unlock();
                    needsUnlock = false;
                    // The ping runs unlocked, with the sender's root client id as the preempting
                    // id, so the lock is not held while waiting on another broker.
                    targetcc.pingIfIdle(info.getRootClientId());
                    targetcc.lock();
                    needsUnlock = true;
                    needsUnlock = false;
                    // if there is a concurrent registry update 
                    // then try again from the top of this while loop.
                    if (targetcc.waitForRegistryUpdate()) {
                        continue re_loop;
                    }
                    needsUnlock = true;
                    // Any change since the snapshot restarts the whole comparison from the top
                    // with fresh state.
                    if (!compareToLocalInfo(currentInfo, targetcc)) {
                        // then try again from the top of this while loop
                        targetcc.unlock();
                        needsUnlock = false;
                        continue re_loop;
                    }
                } catch (ESubscriptionNotFound esnf) {
                    if (DEBUG) {
                        debug("Skipping durable ping because " +
                                "durable subscription not found" + esnf,
                                esnf);
                    }
                }
            }           
            // check if it is OK to continue
            if (!okToApplyEvent(targetcc, info, 
                CWADSMessageHandler.CWADS_UPDATE)) {
                if (DEBUG) {
                    debug("Not ok to apply event. info" + info);
                }
                targetcc.unlock();
                needsUnlock = false;
                return false;
            } 
            IClientContext targetCWADSActiveBroker = targetcc.getCWADSActiveBroker();
            // A durable that is not connected and has no active broker is connected here. A failed
            // prepare restarts the loop.
            if (!targetcc.isConnected() && targetCWADSActiveBroker == null) {
                try {
                    if (!m_reg.prepareConnect(targetcc, info.getRootClientId())) {
                        if (DEBUG) {
                            debug("Prepared connect with AgentRegistrar failed: " + info);
                        }
                        continue re_loop;
                    }
                } catch (EUserAlreadyConnected euac) {
                    if (DEBUG) {
                        debug("Prepared connect with registrar, forcing disconnect", euac);
                    }
                    // An existing local connection blocks the connect. forceDisconnect expects the
                    // lock held and releases it, so the lock is taken first, and the loop restarts
                    // once the connection is gone.
                    targetcc.lock();
                    needsUnlock = false;
                    forceDisconnect(targetcc);
                    assertNoTimer(targetcc);
                    continue re_loop;
                } catch (InterruptedException ie) {
                    needsUnlock = false;
                    Thread.currentThread().interrupt();
                    throw ie;
                }
                // Beginning the registry update makes other callers wait in waitForRegistryUpdate.
                // If it fails, an interrupt, checked and cleared by Thread.interrupted, aborts the
                // method; otherwise the loop restarts.
                if (!targetcc.beginRegistryUpdate()) {
                    needsUnlock = false;
                    Thread.currentThread();
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    debug("Registry Update lock not aquired for: " + info);
                    continue re_loop;
                }
                // Leaves the loop with the lock held and the update begun, which the second part
                // and its finally expect.
                break re_loop;
            }
            if (DEBUG) {
                debug("OK to apply event," + 
                    " forcing disconnect of the active " +
                    "durable and checking if it still ok.");
            }
            // The sender holds the durable, so the local connection must go and the loop restarts
            // to reconnect it. If the recorded active broker is itself disconnecting and the
            // durable is not active here, the lock is only released.
            if (CWADSInfoHelper.activeAtSender(info)) {
                needsUnlock = false;
                // do not force the disconnect when the active broker
                // is itself a neighbor that is disconnecting
                boolean isActiveBrokerDisconnecting = 
                        (targetCWADSActiveBroker != null) && 
                        (targetCWADSActiveBroker.isDisconnecting());
                boolean neighborDisconnecting = 
                    isActiveBrokerDisconnecting && 
                        !CWADSInfoHelper.locallyActiveLocally(targetcc);
                if (!neighborDisconnecting) {
                    forceDisconnect(targetcc);
                    assertNoTimer(targetcc);
                } else {
                    targetcc.unlock();
                }
                continue re_loop;
            } 
            // Otherwise the sender is not active. The durable is disconnected without strict-order
            // deferral, and the loop's next pass finds it unconnected and prepares a fresh
            // connect.
            targetcc.prepareDisconnect(7);
            targetcc.unlock();
            needsUnlock = false;
            disconnect(targetcc, false);
            assertNoTimer(targetcc);
        }
        } catch (InterruptedException ie) {
            lockingError = true;
            //throw, causes finally which will clean up targetcc
            Thread.currentThread().interrupt();
            throw ie;
        } catch (IOException ioe) {
            BrokerComponent.logMessage(ioe, BrokerComponent.getLevelSevere());
            lockingError = true;
            //Completely exit this path, causes finally which will clean up targetcc
            throw ioe;
        } catch (RuntimeException e) {
            BrokerComponent.logMessage(e, BrokerComponent.getLevelSevere());
            lockingError = true;
            //completely exit this path, causes finally which will clean up targetcc
            throw e;
        } finally {
            if (lockingError && needsUnlock && targetcc != null) {
                targetcc.unlock();
            }
        }
        // Entered with the lock held and the registry update begun. The finally at its end relocks
        // if needed, ends the update and unlocks, so every exit leaves the context unlocked and
        // the update ended.
        try {
            BrokerSubscription bs = 
                                targetcc.getDurableBrokerSubscription();
                            
            SubscribeEvtForSelector subscribeEvt = 
                createSubscribeEvtFromInfo(req, info);
                
            // When the existing subscription cannot simply be resubscribed, it is removed first.
            // The unsubscribe runs unlocked and the lock is taken back for the rest of this block.
            if ((bs != null) && (!bs.prepareForResubscribe(subscribeEvt))) {
                if (DEBUG) {
                    debug("compareAndUpdateCC prepareForResubscribe needs " + 
                        "unsubscriber for: " + info); 
                }
                UnsubscribeEvt unsubscribeEvt = 
                    new UnsubscribeEvt(null, targetcc.getId(), bs.getSubject());
                unsubscribeEvt.setSuppressCWADSPropagation(true);
                // unlock for the unsubscribe
                targetcc.unlock();
                needsUnlock = false;
                m_reg.unsubscribe(unsubscribeEvt);
                // lock back down for the subscribe after this block.
                targetcc.lock();
                needsUnlock = true;
            }
            
            // Resolves the sender's active broker to a context: this durable itself when the
            // sender names this broker, null when inactive. An unknown remote broker throws
            // EClientNotRegistered out of the method.
            IClientContext activecc = 
                    CWADSInfoHelper.getSenderActiveCC(targetcc, info);
            
            try {
                // The proxy lock spans setting the active, previous and restoring brokers, so
                // other proxy users never see half of the three changed.
                targetcc.getProxyingHandle().lockProxy();
                targetcc.setCWADSActiveBroker(activecc, false);
                targetcc.setCWADSPreviousBroker(
                    CWADSInfoHelper.getSenderPreviousCC(targetcc, info)); 
            
                targetcc.setCWADSRestoringBroker(
                    CWADSInfoHelper.getSenderRestoringBrokerCC(targetcc, info));
                
                IClientContext previous = targetcc.getCWADSPreviousBroker();
                if (previous != null) {
                    // The previous and restoring broker ids travel with the subscribe event, so
                    // the new subscription knows where to pull older and restored messages from.
                    subscribeEvt.setPreviousBrokerCID(previous.getId());
                }
                IClientContext restoring = targetcc.getCWADSRestoringBroker();
                if (restoring != null) {
                    subscribeEvt.setRestoreToBrokerCID(restoring.getId());
                }
            } finally {
                targetcc.getProxyingHandle().unlockProxy();
            }
            // connect here before proceeding with any subscribing. 
            boolean connectFailure = false;
            try {
                // The connect is made before subscribing. Its result replaces targetcc, and
                // needsUnlock is cleared so the finally relocks whatever context it returns.
                needsUnlock = false;
                targetcc = 
                    m_reg.preparedConnect(null, 
                                             targetcc.getCSC(), 
                                             targetcc, 
                                             false, 
                                             (short) 0, 
                                             true,
                                             info.getRootClientId());
            } catch (EConnectFailure ex) {
                if (DEBUG) {
                    debug("ERROR compareAndUpdateCC connect for: " + info, ex);
                }
                connectFailure = true;
            } catch (InterruptedException ie) {
                // propage the interrupted status
                Thread.currentThread().interrupt();
                // assume that this was also a connect failure
                connectFailure = true;
            } 
            try {
                // Any throwable from the subscribe is logged only in debug mode and counted as a
                // connect failure, so the durable is disconnected below.
                m_reg.subscribe(subscribeEvt, false, true, null);
            } catch (Throwable t) {
                if (DEBUG) {
                    debug("Caught Exception during subscribe");
                    Config.logMessage(t, 3);
                }
                connectFailure = true;
            }
            
            IClientContext restoring = targetcc.getCWADSRestoringBroker();
            // Only the restoring broker starts the restore cycle, and only when connect and
            // subscribe both succeeded. Its restoring context being the durable itself marks this
            // broker as the restorer.
            if (!connectFailure && restoring != null && 
                restoring.getId() == targetcc.getId()) {
                if (DEBUG) {
                    debug("Starting restoring broker remote restore cycle " +
                        "for targetcc + " + targetcc);
                }
                targetcc.createMsgRestorerAndStart(
                    true, true, true);
            }
            
            // The durable stays connected only if everything succeeded and the sender's active
            // broker is connected. Otherwise it goes back to disconnected, keeping the new
            // subscription.
            if (connectFailure || activecc == null || 
                !activecc.isConnected()) {
                if (DEBUG) {
                    debug("DISCONNECTING cc after subscribe because update " +
                        "indicates it is inactive: " + 
                        targetcc);
                }
                boolean activeConnected = 
                    (activecc != null) && (activecc.isConnected());
                disconnect(targetcc, !connectFailure && activeConnected);
                assertNoTimer(targetcc);
            }
        } catch (RuntimeException e) {
            BrokerComponent.logMessage(e, BrokerComponent.getLevelSevere());
            throw e;
        } finally {
            // Relocks if the lock was given up above, since ending the registry update is done
            // under the lock; then the lock is released for good.
            if (!needsUnlock) {
                targetcc.lock();
            }
            if (DEBUG) {
                try {
                    CWADSInfo updated = new CWADSInfo(targetcc);
                    debug("compareAndUpdateCC: ending registry update: " + updated);
                } catch (ESubscriptionNotFound esnf) {
                    debug("compareAndUpdateCC: ending registry update: " + 
                        esnf.getMessage(), esnf);
                }
            }
            targetcc.endRegistryUpdate();
            targetcc.unlock();
        }
        return true;
    }
    
    /**
     * Converts a broker's uid and appid to a client id and looks it up only to get
     * EClientNotRegistered for an unknown broker; the result is discarded. This broker's own name
     * is never looked up. It checks active names too, despite the parameter names.
     */
    private void populateClient(String previousUid, String previousAppid)
        throws EClientNotRegistered
    {
        long previousid = 0;
        if ((!previousUid.equals(Config.BROKER_UID)) ||
         (!previousAppid.equals("Broker"))) {
            previousid =
                AddrUtil.stringToClientId(previousUid, previousAppid);
            // throws EClientNotRegistered if the client is unknown
            m_reg.getClient(previousid);
        }
    }
    /**
     * Null-tolerant unlock for the lock-or-null results of lockContext.
     */
    private static void targetccUnlockCheckingNull (IClientContext targetcc) {
        if (targetcc != null) {
            targetcc.unlock();
        }
    }
    
    /**
     * This method checks all local/remote info to determine if it is ok
     * to act on a remote event.  If ok, then the calling method will apply the event.
     */
    private final boolean okToApplyEvent(IClientContext cc, 
                                         ICWADSInfo info, 
                                         int eventType) {
        // Decides whether a remote event may change the local durable. A new-previous notice
        // always may. So may any event when there is no local subscription. Otherwise defer flags
        // are set first, then equal state is checked, then timestamps decide.
        if (eventType == CWADSMessageHandler.CWADS_NEW_PREVIOUS_NOTIFICATION) {
            return true;
        }
        long eventTimestamp = info.getTimestamp();
        String remoteActiveUid = info.getActiveUid();
        String remoteActiveAppid = info.getActiveAppid();
        String remotePreviousUid = info.getPreviousUid();
        String remotePreviousAppid = info.getPreviousAppid();
        String senderUid = info.getSenderUid();
        String senderAppid = info.getSenderAppid();
        
        if (DEBUG) {
            debug("checking okToApplyEvent for " + info + "\n local broker id = "
                  + (AddrUtil.stringToClientId(Config.BROKER_UID, 
                        "Broker")));
        }
        BrokerSubscription bs = cc.getDurableBrokerSubscription();

        if (bs != null) {
            // A tri-state result: null means still undecided. Each later stage runs only while it
            // is null, and the last stage always sets it, so the final unboxing never meets null.
            Boolean eventShouldBeApplied = null;
            long localTimestamp = bs.getCreationTime();
            IClientContext localActiveCC = cc.getCWADSActiveBroker();
            IClientContext localPreviousCC = cc.getCWADSPreviousBroker();

            // derived answers
            boolean localShouldDefer = false;
            // localShouldDefer means the sender holds the authority; remoteShouldDefer means this
            // broker does. If exactly one is set, the answer follows from it.
            boolean remoteShouldDefer = false;

            long remoteAuthority = -1;
            
            // first check if the sender is the local authority
            if (localActiveCC != null) {
                if (localActiveCC.getUid().equalsIgnoreCase(senderUid) &&
                    localActiveCC.getAppid().equalsIgnoreCase(senderAppid) ) {
                    if (DEBUG) {
                        debug(" okToApplyEvent local authority is based on activecc " +
                              localActiveCC.getUid() + "/" + localActiveCC.getAppid());
                    }
                    localShouldDefer = true;
                }
            } else if (localActiveCC == null && 
                       remoteActiveUid.equals(senderUid) && 
                       remoteActiveAppid.equals(senderAppid)) {
                localShouldDefer = true;
                if (DEBUG) {
                    debug(" okToApplyEvent remote broker has locally active subscriber, " +
                          "local broker doesn't: local should defer");
                }
            } else if ((localPreviousCC != null) && 
                       (localPreviousCC.getUid().equalsIgnoreCase(senderUid)) && 
                       (localPreviousCC.getAppid().equalsIgnoreCase(senderAppid)) &&
                       (!isStateEventType(eventType))) {
                localShouldDefer = true;
                if (DEBUG) {
                    debug("okToApplyEvent local authority is based on previouscc" +
                          localPreviousCC.getUid() + "/" + 
                          localPreviousCC.getAppid());
                } 
            }
            // When the sender names an active broker and that broker is this one, the sender
            // should defer. remoteAuthority is only computed for logging.
            if (!remoteActiveUid.equals(CWADS_INACTIVE)) {
                remoteAuthority = 
                    AddrUtil.stringToClientId(
                        remoteActiveUid, remoteActiveAppid);
                if (remoteActiveUid.equalsIgnoreCase(Config.BROKER_UID) && 
                    remoteActiveAppid.equalsIgnoreCase(
                        "Broker")) {
                    remoteShouldDefer = true;
                }
                if (DEBUG) {
                    debug(" okToApplyEvent remote authority is active " +
                          remoteActiveUid + "/" + remoteActiveAppid +
                          " " + remoteAuthority);
                }
            }  else if (remoteActiveUid.equals(CWADS_INACTIVE) &&
                         localActiveCC != null) {
                if (localActiveCC.getId() == cc.getId()) {
                    remoteShouldDefer = true;
                    if (DEBUG) {
                        debug(" okToApplyEvent local broker has locally active " + 
                              "subscriber, remote broker doesn't: remote should defer");
                    }
                } else if ((!localActiveCC.getUid().equalsIgnoreCase(senderUid)) ||
                (!localActiveCC.getAppid().equalsIgnoreCase(senderAppid))) {
                    remoteShouldDefer = true;
                    if (DEBUG) {
                        debug(" okToApplyEvent local broker has remotely active subscriber, " + 
                              "remote broker doesn't: remote should defer");
                    }
                }
            } else if (!remotePreviousUid.equals(CWADS_INACTIVE)) {
                remoteAuthority = 
                    AddrUtil.stringToClientId(
                        remotePreviousUid, remotePreviousAppid);
                if (remotePreviousUid.equalsIgnoreCase(Config.BROKER_UID) && 
                    remotePreviousAppid.equalsIgnoreCase(
                        "Broker") && 
                    eventType != CWADS_UNSUBSCRIBE) {
                    remoteShouldDefer = true;
                    if (DEBUG) {
                        debug("okToApplyEvent remote authority is previous " +
                              remotePreviousUid + "/" + remotePreviousAppid +
                              " " + remoteAuthority);
                    }
                } 
            } 
            // When the durable is active on both sides with the same root client, or the local
            // root is an internal appid, resumability breaks the tie. The side whose connection is
            // resumable defers to the side with a live, non-resumable one.
            boolean activeLocally = CWADSInfoHelper.locallyActiveLocally(cc);
            boolean activeAtSender = CWADSInfoHelper.activeAtSender(info);
            boolean activeAtBoth = activeLocally && activeAtSender;
            
            if (activeAtBoth) {
                long localRootId = -1;
                try {
                    localRootId = cc.getRootId();
                } catch (EClientNotRegistered e) {
                    // local root id stays unknown
                }
                if (localRootId == info.getRootClientId() ||
                m_reg.isInternalAppid(localRootId)) {
                    if (cc.isResumable() && !info.getIsResumable()) {
                        localShouldDefer = true;
                        if (DEBUG) {
                            debug("Durable active on sender but resumable locally," + 
                                  " local will defer for: " + info);
                        }
                    } else if (info.getIsResumable() && !cc.isResumable()) {
                        remoteShouldDefer = true;
                        if (DEBUG) {
                            debug("Durable resumable on sender but active locally," + 
                                  " remote will defer for: " + info);
                        }
                    }
                }
            } else if (activeAtSender && 
                       info.getIsResumable() && 
                       !activeLocally &&
                       (localActiveCC != null)) {
                    remoteShouldDefer = true;
                    if (DEBUG) {
                        debug("Durable resumable on sender but locally connected " +
                            "elsewhere, remote will defer for: " + info);
                    }
            }
            
            // inactive on sender but resumable here: remote defers
            if (CWADSInfoHelper.inactiveOnSender(info) &&
                cc.isResumable() &&
                cc.getCWADSActiveBroker() == null &&
                eventType != CWADSMessageHandler.CWADS_UNSUBSCRIBE) {

                remoteShouldDefer = true;
                localShouldDefer = false;

                if(DEBUG) {
                    debug("okToApplyEvent: inactive on remote but resumable locally " +
                        "remote should defer: " + info);
                }
            }
            
            if (DEBUG) {
                debug("okToApplyEvent localShouldDefer = " + 
                      localShouldDefer + " remoteShouldDefer + " + remoteShouldDefer);
            }
                
            // Exactly one flag set gives the answer directly. With both or neither, the tests
            // below check whether the sender describes exactly the local state.
            if (localShouldDefer && !remoteShouldDefer) {
                if (DEBUG) {
                    debug("CWADS_DEBUG - okToApplyEvent - localShouldDefer and not " +
                          "remoteShouldDefer so we ARE applying event");
                }
                eventShouldBeApplied = true;
            } else if (!localShouldDefer && remoteShouldDefer) {
                if (DEBUG) {
                    debug("CWADS_DEBUG - okToApplyEvent - not localShouldDefer and " +
                          "remoteShouldDefer so we are NOT applying event");
                }
                eventShouldBeApplied = false;
            } else if (eventTimestamp == localTimestamp && 
                !hasSubscriptionChanged(info, bs)) {
                if (localActiveCC != null && 
                    localPreviousCC != null && 
                    (localActiveCC.getId() == AddrUtil.stringToClientId(
                        remoteActiveUid, remoteActiveAppid)) && 
                    (localPreviousCC.getId() == AddrUtil.stringToClientId(
                    remotePreviousUid, remotePreviousAppid))) {
                    // if nothing has changed, there's no need to apply the event
                    eventShouldBeApplied = false;
                    if (DEBUG) {
                        debug("CWADS_DEBUG - okToApplyEvent - Active, but nothing " +
                              "has changed, no need to apply event." + 
                              localShouldDefer + remoteShouldDefer);
                    }
                } else if (localActiveCC == null && 
                           localPreviousCC == null && 
                         remoteActiveUid.equals(CWADS_INACTIVE) &&
                         remotePreviousUid.equals(CWADS_INACTIVE)) { 
                    // if nothing has changed, there's no need to apply the event
                    eventShouldBeApplied = false;
                    if (DEBUG) {
                        debug("CWADS_DEBUG - okToApplyEvent - Inactive, and nothing " +
                              "has changed, no need to apply event.");
                    }
                } else if (localActiveCC != null && 
                           localPreviousCC == null && 
                           (localActiveCC.getId() == 
                            AddrUtil.stringToClientId(
                                remoteActiveUid, remoteActiveAppid)) && 
                           remotePreviousUid.equals(CWADS_INACTIVE)) {
                    eventShouldBeApplied = false;
                    if (DEBUG) {
                        debug("CWADS_DEBUG - okToApplyEvent - Active no Previous, " +
                              "and nothing else has changed, no need to apply event.");
                    }
                } else if (localActiveCC == null && 
                           localPreviousCC != null && 
                           (remoteActiveUid.equals(CWADS_INACTIVE)) && 
                         (localPreviousCC.getId() == 
                          AddrUtil.stringToClientId(
                              remotePreviousUid, remotePreviousAppid))) {
                    eventShouldBeApplied = false;
                    if (DEBUG) {
                        debug(" CWADS_DEBUG - okToApplyEvent - Inactive with " +
                              "matching previouscc, and nothing else has " +
                              "changed, no need to apply event.");
                    }
                }
            }

            if (eventShouldBeApplied == null) {               
            
                // Without a local active broker, an unsubscribe always applies; other events apply
                // only with a newer timestamp. Example: local 2000 and event 2500 apply, event
                // 1500 or 2000 does not.
                if (localActiveCC == null) {
                    // an unsubscribe is always applied
                    if (eventType == CWADSMessageHandler.CWADS_UNSUBSCRIBE) {
                        if (DEBUG) {
                            debug(" okToApplyEvent - activecc == null and event " +
                                  "type is CWADS_UNSUBSCRIBE so we are applying event");
                        }
                        eventShouldBeApplied = true;
                    } else if (eventTimestamp < localTimestamp) { 
                        if (DEBUG) {
                            debug(" okToApplyEvent - activecc == null and event " +
                                  "timestamp is older, so we are NOT applying event");
                        }
                        eventShouldBeApplied = false;
                    } else if (eventTimestamp > localTimestamp) {
                        if (DEBUG) {
                            debug(" okToApplyEvent - activecc == null and event " +
                                  "timestamp is newer, so we ARE applying event");
                        }
                        eventShouldBeApplied = true;
                    } else {
                        eventShouldBeApplied = false;
                    }
                } else {

                    if (DEBUG) {
                        debug("CWADS_DEBUG - okToApplyEvent - comparing " +
                                    "timestamps event = "
                                    + eventTimestamp + " local = " + 
                                    localTimestamp);
                    }
                    
                    // With a local active broker, an update wins only with an older creation
                    // timestamp. Example: local 2000, update 1500 applies, update 2500 does not.
                    // Other events apply unless their timestamp is older.
                    if (eventType == CWADSMessageHandler.CWADS_UPDATE) {
                        if (eventTimestamp < localTimestamp) {
                            if (DEBUG) { 
                                debug(" CWADS_DEBUG - okToApplyEvent (UPDATE)" + 
                                      " - they both have active and event " +
                                      "timestamp is older, so we ARE applying event");
                            }
                            eventShouldBeApplied = true;
                        } else if (eventTimestamp > localTimestamp) {
                            if (DEBUG) { 
                                debug(" CWADS_DEBUG - okToApplyEvent (UPDATE)" + 
                                      " - they both have active and event " + 
                                      "timestamp is newer, so we ARE NOT applying event");
                            }
                            eventShouldBeApplied = false; 
                        } else {
                            // 0 case covered above
                            eventShouldBeApplied = false;
                        }
                    } else {
                        if (eventTimestamp < localTimestamp) {
                            if (DEBUG) { 
                                debug(" CWADS_DEBUG - okToApplyEvent " + eventType + 
                                      " - they both have active and event timestamp is older, " + 
                                      "so we ARE NOT applying event");
                            }
                            eventShouldBeApplied = false;
                        } else {
                            if (DEBUG) { 
                                debug(" CWADS_DEBUG - okToApplyEvent " + eventType + 
                                      " - they both have active and event " +
                                      "timestamp is newer, so we ARE applying event");
                            } 
                            eventShouldBeApplied = true;
                        }
                    }
                }
            }
            // When both sides hold the durable and the sender's event lost, this broker's state is
            // sent back to the sender as an update, but only when the sender names itself active.
            // A failed send is logged and does not change the result.
            if (activeAtBoth && !eventShouldBeApplied) {
                if (DEBUG) {
                    debug("CWADS_DEBUG okToApplyEvent - send CWADS_UPDATE back " + 
                        "to sender, because our data is \"better\" ");
                }
                long senderid = 
                    AddrUtil.stringToClientId(senderUid, senderAppid);
                long activeid = 
                    AddrUtil.stringToClientId(
                        remoteActiveUid, remoteActiveAppid);
                if (senderid == activeid) {
                    try {
                        if (DEBUG) {
                            debug("okToApplyEvent decided it needed to send a" +
                                    " CWADS update to senderid: " + senderid);
                        }
                        InterbrokerHook.sendCWADSEvent(
                            CWADS_UPDATE, cc, senderid);
                    } catch (EGeneralCWADSException e) {
                        BrokerComponent.getComponentContext().logMessage(e, 2); 
                    }
                }
            }
            return eventShouldBeApplied.booleanValue();
        }
        return true;
    }
    
    /**
     * Start delivery, stop delivery and disconnect concern delivery state rather than the
     * subscription itself. In okToApplyEvent they keep a previous-broker sender from counting as
     * the authority.
     */
    private final boolean isStateEventType(int eventType) {
        switch (eventType) {
        case CWADS_STARTDELIVERY: 
        case CWADS_STOPDELIVERY: 
        case CWADS_DISCONNECT: {
            return true;
        }
        default: {
            return false;
        }    
        }
    }
    
    
    /**
     * Returns at the first differing attribute, in the order label, time to expire,
     * selector-at-broker flag, selector text, subject and strict order. An unsubscribe info always
     * counts as changed, so such info never matches local state.
     */
    private final boolean hasSubscriptionChanged(ICWADSInfo info, BrokerSubscription bs) {

        // an unsubscribe always counts as a change
        if (info.getType() == CWADSMessageHandler.CWADS_UNSUBSCRIBE) {
            return true;
        }
        
        if (!info.getLabel().equals(bs.getLabel())) {
            if (DEBUG) {
                debug("CWADSInfo labels do not match ");
            }
            return true;
        }
        
        if (info.getTTE() != bs.getTTE()) {
            if (DEBUG) {
                debug("CWADSInfo times to expire do not match " + 
                            info.getTTE() + " vs. " + bs.getTTE());
            }
            return true;
        }
        
        if (info.getSelectorAtBroker() != bs.getSelectorAtBroker()) {
            if (DEBUG) {
                debug("CWADSInfo SelectorAtBroker  do not match " + 
                            info.getSelectorAtBroker() + 
                            " vs. " + bs.getSelectorAtBroker());
            }
            return true;
        }
        
        if (!info.getSelector().equals(bs.getSelectorString())) {
            if (DEBUG) {
                debug("CWADSInfo selectors do not match " + 
                            info.getSelector() + " vs. " + bs.getSelectorString());
            }
            return true;
        }
        
        if (!info.getSubject().equals(bs.getSubject())) {
            if (DEBUG) {
                debug("CWADSInfo subjects do not match " + 
                            info.getSubject() + " vs. " + bs.getSubject());
            }
            return true;
        }
        
        if (info.getDurableSMO() != bs.getDurableStrictMessageOrder()) {
            if (DEBUG) {
                debug("CWADSInfo SMO doesn't match " + 
                            info.getDurableSMO() + " vs. " + 
                            bs.getDurableStrictMessageOrder());
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Expects the caller to hold cc's lock and always releases it. A locally connected durable
     * gets its connection prepared, a disconnect reply and a closed socket. Otherwise only the
     * context is prepared and disconnected.
     */
    private void forceDisconnect(IClientContext cc) {

        if(CWADSInfoHelper.locallyActiveLocally(cc)) {
            // The connection is read and prepared under the lock; everything after the unlock runs
            // without it, so the reply send and the close do not block the context.
            AgentConnection connection = cc.getConnection();
            try {
                if(null != connection) {
                    connection.prepareDisconnect(7);
                }
            } finally {
                cc.unlock();
            }
            
            // Any failure sending the disconnect reply, including a missing connection, is
            // swallowed so that the registration is still disconnected and the socket closed.
            try {
                if(null == connection) {
                    throw new NullPointerException("connection is null.");
                } else {
                    connection.getAgentSender().sendThrough(
                        MgramFactory.getMgramFactory().buildDisconnectReply(
                            cc.getChannel(), 
                            false));
                }
            } catch (Exception ignored) {} 
            
            disconnect(cc, false);
            
            // The socket is closed before the connection, and the connection is closed even when
            // closing the socket throws.
            if (connection != null) {
                try {
                    ISocket socket = connection.getSocket(); 
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                } finally {
                    connection.close(); 
                }
            }
        } else {
            // Without a local connection only the context itself is prepared, using a different
            // code from the connection path, before the lock is released and it is disconnected.
            cc.prepareDisconnect(1);
            cc.unlock();
            disconnect(cc, false);
        }
    }

    
    //  Handshake related objects

    static Object s_handshakeSync = new Object();
    /**
     * Phase numbers sent in the list-transfer mgram. handleCWADSListXferOp skips durables unknown
     * to it only for phase 2.
     */
    private static byte HANDSHAKE_PHASE_1 = 1;
    private static byte HANDSHAKE_PHASE_2 = 2;
        
    /**
     * Reconciles the durable subscriptions with a neighbor broker in two phases.
     */  
    public final void CWADSNeighborHandshake(IClientContext neighborcc) 
        throws EGeneralCWADSException {
        if (DEBUG_RECONCILE) {
            debug("CWADSMessageHandler.CWADSNeighborHandshake " + 
                        neighborcc.getUid() + "/" + neighborcc.getAppid());
        }
        // A handshake with this broker itself is skipped.
        if (neighborcc.getUid().equalsIgnoreCase(Config.BROKER_UID) &&
            neighborcc.getAppid().equalsIgnoreCase(
                "Broker")) {
            // we are not interested in same broker events
            return;
        }
        if (CALLBACK) {
            callback("CWADSMessageHandler CWADSNeighborHandshake ", 
                300, new Object[] {
            neighborcc.getUid(), neighborcc.getAppid(), this, Boolean.valueOf(DEBUG) });
        }
        synchronized (s_handshakeSync) {
            if (DEBUG_RECONCILE) {
                debug("CWADSMessageHandler.CWADSNeighborHandshake starting " + 
                            "Phase I with " + neighborcc.getUid() + "/" + 
                            neighborcc.getAppid());
            }
            // gather up all durables
            Collection result = null;
            DurableManager durmgr = m_reg.getDurableManager();
            Collection durSubs = durmgr.getAllDurableCCs();
            HashMap toReconcile = new HashMap(durSubs.size());
            if ( !durSubs.isEmpty()) {
                LinkedList ownedHere = new LinkedList();
                // collect the durables owned by this broker
                for(Iterator durIterator = durSubs.iterator();durIterator.hasNext();) {
                    long ccid = ((IClientContext) durIterator.next()).getId();
                    // Each durable is locked only while its broker fields are read; a durable
                    // deregistered since the list was taken is skipped.
                    IClientContext cc = m_reg.lockContext(ccid);
                    if (cc == null) {
                        if (DEBUG_RECONCILE) {
                            debug("phase I  cc from durmgr's list " + ccid +
                              " doesn't exist anymore");
                        }
                        continue;
                    }
                    try {
                        toReconcile.put(new Long(ccid), cc);
                        IClientContext activecc = cc.getCWADSActiveBroker();
                        IClientContext previouscc = cc.getCWADSPreviousBroker();
                        // A durable counts as owned here when its active broker is local, meaning
                        // not interbroker, or when it is inactive with a local previous broker.
                        if((activecc != null) && !activecc.isInterbroker()) {
                            debugPhaseIAdding(cc, ownedHere);
                        } else if ((activecc == null) && (previouscc != null) 
                                && !previouscc.isInterbroker()) {
                            debugPhaseIAdding(cc, ownedHere);
                        }
                    } finally {
                        cc.unlock();
                    }
                }
                // phase I, send the neighbor the durables owned here
                if (!ownedHere.isEmpty()) {
                    try {
                        // The list-transfer request is only sent when this broker owns at least
                        // one durable; phase II still runs otherwise.
                        result = 
                        durmgr.performCWADSRequest(neighborcc.getUid(), 
                        CWADSListXferOp.makeMgram(HANDSHAKE_PHASE_1, ownedHere.iterator()));
                        
                    } catch (EDurableOperationException e) {
                        throw new EGeneralCWADSException(
                                "CWADS LIST XFER Phase I CANCELLED " + e.toString(), e); 
                    } catch (InterruptedException e) {
                        throw new EGeneralCWADSException(
                                "CWADS LIST XFER Phase I CANCELLED " + e.toString(), e); 
                    } catch (Exception e) {
                        if (result == null) {
                            throw new EGeneralCWADSException("CWADS LIST XFER" +
                                " Phase I CANCELLED - No Reply Data returned 100", e);
                        }
                    }        
                    // check return code.
                    if (result == null) {
                        throw new EGeneralCWADSException("CWADS LIST XFER" +
                                " Phase I CANCELLED - No Reply Data returned 100");
                    }
                    // Any nonzero error code aborts the handshake with an exception; otherwise the
                    // last reply's infos are used, and no reply at all is also a failure.
                    Iterator iter = result.iterator();
                    CWADSListXferReplyOp returnResult = null;
                    while(iter.hasNext()) {
                        CWADSListXferReplyOp reply = (CWADSListXferReplyOp) iter.next();
                        if (reply.getErrorCode() != 0) {
                            debugListXferFailed(reply);
                            throw new EGeneralCWADSException("CWADS LIST XFER" +
                                " Phase I FAILED - Neighbor unable to process " + 
                                "list: " + reply.getErrorCode());
                        }
                        returnResult = reply;
                    }
                    if (returnResult == null) {
                        throw new EGeneralCWADSException("CWADS LIST XFER" +
                            " Phase I FAILED - Neighbor sent no reply3");
                    } 
                    // update the local durables from the remote broker's reply
                    Enumeration<CWADSInfoOp> enu = returnResult.infoMgramsEnum();
                    while (enu.hasMoreElements()) {
                        CWADSInfoOp info = enu.nextElement();
                        // known to the remote, so no need to reconcile in phase II
                        toReconcile.remove(new Long(info.getId()));
                        IClientContext cc = null;
                        try {
                            cc = m_reg.getClient(info.getId());
                        } catch (EClientNotRegistered ecnr) {
                            if (DEBUG_RECONCILE) {
                                debug("CWADS LIST XFER Phase I, durable no longer" + 
                                      " exists locally ignoring reply: " + info, ecnr);
                            }
                            continue;
                        }
                        try {
                            if (DEBUG_RECONCILE) {
                                debug("CWADS LIST XFER Phase I comparing " +
                                    "REMOTE INFO: " + info + " to LOCAL INFO: " + 
                                          CWADSInfoHelper.getLocalInfo(cc));
                            }
                            // The neighbor's view is applied through the same rules as a live
                            // update. A failure is logged for this durable only and the loop goes
                            // on with the next.
                            compareAndUpdateCC(null, info);
                            if (DEBUG_RECONCILE) {
                                debug("CWADS LIST XFER Phase I comparison " +
                                    "result: " + CWADSInfoHelper.getLocalInfo(cc));
                            }
                        } catch (Exception e) {
                            BrokerComponent.logMessage(
                                "CWADS LIST XFER Phase I FAILED to update " + 
                                "local durable subscription from remote broker's data", 
                                e,
                                BrokerComponent.getLevelWarning());
                        }
                    }
                }  
                if (DEBUG_RECONCILE) {
                    debug("Phase I done.");
                }
                sendLocalSecondaryState(neighborcc);
                // second part handshake: durables not covered in phase I
                // that are owned by the neighbor.
                HashMap ownedThere = new HashMap(toReconcile.size());
                for(Iterator thereIterator = 
                    toReconcile.keySet().iterator();thereIterator.hasNext();) {
                    if (DEBUG_RECONCILE) {
                        debug("CWADSMessageHandler.CWADSNeighborHandshake " +
                            "starting Phase II with " + 
                            CWADSInfoHelper.getUidAppid(neighborcc));
                    }
                    Long ccid = (Long) thereIterator.next();
                    IClientContext cc = m_reg.lockContext(ccid.longValue());
                    if (cc == null) {
                        if (DEBUG_RECONCILE) {
                            debug("phase II  cc from durmgr's list " + ccid + 
                                " doesn't exist anymore");
                        }
                        continue;
                    }
                    try {
                        IClientContext activecc = cc.getCWADSActiveBroker();
                        IClientContext previouscc = cc.getCWADSPreviousBroker();
                        // A remaining durable counts as owned by the neighbor when the neighbor is
                        // its active broker, or its previous broker while it has no active one.
                        if((activecc != null) && 
                            activecc.getUid().equalsIgnoreCase(
                                neighborcc.getUid()) && 
                            activecc.getAppid().equalsIgnoreCase(
                                neighborcc.getAppid())) {
                            debugPhaseIIAdding(cc, ccid, ownedThere);
                        } else if (
                            (activecc == null) && 
                            (previouscc != null) && 
                            previouscc.getUid().
                                equalsIgnoreCase(neighborcc.getUid()) && 
                            previouscc.getAppid().
                                equalsIgnoreCase(neighborcc.getAppid()))
                        {
                            debugPhaseIIAdding(cc, ccid, ownedThere);
                        }
                    } finally {
                        cc.unlock();
                    }
                }
                // ask the neighbor about the durables it owns
                if (!ownedThere.isEmpty()) {
                    try {
                        // In phase 2 the neighbor skips durables it does not know, so anything
                        // missing from its reply is treated as no longer existing there.
                        result = durmgr.performCWADSRequest(neighborcc.getUid(), 
                            CWADSListXferOp.makeMgram(HANDSHAKE_PHASE_2, ownedThere.values().iterator()));
                        
                    } catch (EDurableOperationException e) {
                        throw new EGeneralCWADSException(
                            "CWADS LIST XFER Phase II CANCELLED " + e.toString(), e); 
                    } catch (InterruptedException e) {
                        throw new EGeneralCWADSException(
                            "CWADS LIST XFER Phase II CANCELLED " + e.toString(), e); 
                    } catch (Exception e) {
                        if (result == null) {
                            throw new EGeneralCWADSException(
                                    "CWADS LIST XFER Phase II CANCELLED 100", e);
                        }
                    }        
                    // check return code.
                    if (result == null) {
                        throw new EGeneralCWADSException(
                                "CWADS LIST XFER Phase II CANCELLED 100");
                    }
                    Iterator iter = result.iterator();
                    CWADSListXferReplyOp returnResult = null;
                    while(iter.hasNext()) {
                        CWADSListXferReplyOp reply = (CWADSListXferReplyOp) iter.next();
                        if (reply.getErrorCode() != 0) {
                            debugListXferFailed(reply);
                            throw new EGeneralCWADSException(
                                "CWADS LIST XFERPhase II FAILED " + reply.getErrorCode());
                        }
                        if (DEBUG_RECONCILE) {
                            debug("CWADS_DEBUG: LIST XFER Phase II reply received " + reply.toString());
                        }
                        returnResult = reply;
                    }
                    if (returnResult == null) {
                        throw new EGeneralCWADSException("CWADS LIST XFER FAILED 3");
                    } 
                    // update the local durables from the remote broker's reply
                    Enumeration<CWADSInfoOp> enu = returnResult.infoMgramsEnum();
                    while (enu.hasMoreElements()) {
                        CWADSInfoOp info = enu.nextElement();
                        // Each durable the neighbor reported is removed from ownedThere and
                        // updated from its info; those left in ownedThere afterwards are the ones
                        // the neighbor no longer has.
                        ownedThere.remove(new Long(info.getId()));
                        IClientContext cc = null;
                        try {
                            cc = m_reg.getClient(info.getId());
                        } catch (EClientNotRegistered ex) {
                            if (DEBUG_RECONCILE) {
                                debug("Phase II reply received but skipping update " + 
                                      "since the cc has since unregistered for: " + info);
                            }
                            continue;
                        }
                        try {
                            if (DEBUG_RECONCILE) {
                                debug("CWADS LIST XFER Phase II comparing " +
                                    "REMOTE INFO: " +
                                          info +
                                          " to LOCAL INFO: " + CWADSInfoHelper.getLocalInfo(cc));
                            }
                            compareAndUpdateCC(null, info);
                            if (DEBUG_RECONCILE) {
                                debug("CWADS LIST XFER Phase II comparison result: " +
                                          CWADSInfoHelper.getLocalInfo(cc));
                            }
                        } catch (Exception e) {
                            BrokerComponent.logMessage(
                                "CWADS LIST XFER Phase II FAILED to update local " + 
                                "durable subscription from remote broker's data", 
                                e, 
                                BrokerComponent.getLevelWarning());                        
                        }
                    }
                    // whatever the neighbor did not report back is obsolete
                    Iterator needToBeUnsubscribedIds = ownedThere.keySet().iterator();
                    // Durables the neighbor owned but did not report are unsubscribed locally.
                    // Per-durable errors are swallowed, with logging only under reconcile debug,
                    // and an interrupt only restores the thread's flag.
                    while (needToBeUnsubscribedIds.hasNext()) {
                        try {
                        IClientContext cc = m_reg.getClient(
                            (Long)needToBeUnsubscribedIds.next());
                        if (DEBUG_RECONCILE) {
                            try {
                            debug("unsubscribing obsolete durable subscription for " + 
                                CWADSInfoHelper.getLocalInfo(cc));
                            } catch (ESubscriptionNotFound esnf) {
                                debug("unsubscribing obsolete durable subscription ", esnf);
                            }
                        }
                        unsubscribe(cc);
                        } catch (EClientNotRegistered e) {
                            // the client is already gone
                        } catch (EGeneralException e) {
                            if (DEBUG_RECONCILE) {
                                BrokerComponent.getComponentContext().
                                    logMessage(e, 2);
                            }
                        } catch (InterruptedException e) {
                            if (DEBUG_RECONCILE) {
                                BrokerComponent.getComponentContext().
                                    logMessage(e, 2);
                            }
                            Thread.currentThread().interrupt();
                        }
                    }
                } 
            }
            if (DEBUG_RECONCILE) {
                debug("CWADSMessageHandler.CWADSNeighborHandshake ending " +
                          "with " + neighborcc.getUid() + "/" + neighborcc.getAppid());
            }
        }
        if (DEBUG_RECONCILE) {
            debug("CWADSNeighborHandshake is done");
        }
    }

    private void debugPhaseIAdding(IClientContext cc, LinkedList ownedHere) {
        if (DEBUG_RECONCILE) {
            try {
                debug("phase I adding: " + CWADSInfoHelper.getLocalInfo(cc));
            } catch (ESubscriptionNotFound esnf) {
                debug("phase I adding: " + esnf, esnf);
            }
        }
        ownedHere.add(cc);
    }
    
    /**
     * Keyed by the boxed client id, the key type phase II replies are removed with and
     * unsubscriptions looked up by.
     */
    private void debugPhaseIIAdding(IClientContext cc, Long ccid, HashMap ownedThere) {
        if (DEBUG_RECONCILE) {
            try {
            debug("phase II adding: " + CWADSInfoHelper.getLocalInfo(cc));
            } catch (ESubscriptionNotFound esnf) {
                debug("phase II adding: " + esnf, esnf);
            }
        }
        ownedThere.put(ccid, cc);
    }
    
    private void debugListXferFailed(CWADSListXferReplyOp reply) {
        if (DEBUG_RECONCILE) {
            debug("CWADS_DEBUG: LIST XFER failed " + reply.getErrorCode());
        }
    }
    
    /**
     * Answers a neighbor's list transfer. Each info is run through compareAndUpdateCC, and the
     * resulting local durables are returned as the reply. The first exception stops processing and
     * sends an error reply with code 4 and no infos in place of a partial list.
     */
    public final CWADSListXferReplyOp handleCWADSListXferOp(CWADSListXferOp op) {
        CWADSListXferReplyOp result = null; 
        IClientContext cc = null;
        boolean fatalerror = false;
        
        ArrayList subscriptions = new ArrayList();
        for (Enumeration enu = op.getInfoMgrams(); enu.hasMoreElements(); ) {
                IClientContext neighborcc = null;
            try {
                CWADSInfoOp info = new CWADSInfoOp((IMgram) enu.nextElement());
                String bname = info.getSenderUid();
                neighborcc = null;
                try {
                   // The sending broker's context, found by its uid with appid "Broker", is locked
                   // while this info is processed. An unregistered sender is simply not locked,
                   // and the finally unlocks only what was locked.
                   neighborcc = AgentRegistrar.getAgentRegistrar().getClient(
                                    AddrUtil.
                                        stringToClientId(bname,
                                                         "Broker"));
                    neighborcc.lock();
                } catch (EClientNotRegistered ecnr) {
                            // this neighbor just unregsitered        
                }
                if (DEBUG_RECONCILE) {
                    debug("CWADSListXferOp phase " + 
                                op.getPhase() + " checking " + info.toString());
                }
                long durableCCID = AddrUtil.
                                    stringToClientId(info.getUid(), 
                                                     info.getAppid());
                // In phase 2 a durable unknown here is skipped and left out of the reply. In phase
                // 1 it still goes through compareAndUpdateCC, which may register it.
                try {
                    cc = m_reg.getClient(durableCCID);
                } catch (EClientNotRegistered ecnr) {
                    // durables unknown here are skipped in phase II,
                    // but still compared and updated in phase I
                    if (op.getPhase() == CWADSMessageHandler.HANDSHAKE_PHASE_2) {
                        continue; // go to next info mgram
                    }
                }
                if(DEBUG_RECONCILE) {
                    debug("CWADSListXferOp phase " + op.getPhase()  +
                        "compareAndUpdateCC(null, info) where info = " +
                              info.toString());    
                }
                compareAndUpdateCC(null, info);
                try {
                    // Looked up again because compareAndUpdateCC may have registered or removed
                    // the durable; only durables still present go into the reply.
                    cc = m_reg.getClient(durableCCID);
                } catch (EClientNotRegistered ecnr) {
                    // we may have unregistered while performing
                    // compare and update.
                    continue; // go to next info mgram
                }
                if (cc != null) {
                    subscriptions.add(cc);
                }
            } catch (Exception e) {
                BrokerComponent.logMessage(
                    "Error handling Neighbor reconciliation request.",
                                           e,
                                           BrokerComponent.getLevelWarning());
                fatalerror = true;
                break;
            } 
            finally {
                if (neighborcc != null) {
                   neighborcc.unlock();
                }
            }
        }
        if (fatalerror) {
            if (DEBUG_RECONCILE) {
                debug("CWADSListXferOp sending " + 
                            "EDurableOperationException.SUBSCRIBER_NOT_FOUND " + 
                          "reply due to fatal error");
            }
            result = new CWADSListXferReplyOp(true, null);
            result.setErrorCode(4);
        } else {
            if (DEBUG_RECONCILE) {
                debug("CWADSListXferOp sending CWADSListXferReplyOp");
            }
            result = new CWADSListXferReplyOp(true, subscriptions.iterator());
        }
        return result;
    }
    
    /**
     * For every durable active on this broker, and only while the neighbor is not disconnecting,
     * records the neighbor as a started inbound proxy and sends it a start delivery. Only durables
     * in states 6, 7 or 8 qualify.
     */
    private void sendLocalSecondaryState(IClientContext neighborcc) 
    throws EGeneralCWADSException { 
        if (DEBUG) {
            debug("Sending secondary state to " + neighborcc);
        }
        DurableManager durmgr = m_reg.getDurableManager();
        Collection durSubs = durmgr.getAllDurableCCs();
        for (Iterator iter = durSubs.iterator(); iter.hasNext(); ) {
            IClientContext cc = (IClientContext)iter.next();
            try {
                // The neighbor's lock is taken once per durable, not for the whole loop, and the
                // finally releases it on every path.
                neighborcc.lock();
                if (!neighborcc.isDisconnecting() && 
                    (cc.getProxyingHandle() != null)) {
                    try {
                        // Freezing the proxy keeps the durable's active broker and proxy
                        // bookkeeping stable while the start delivery is decided and recorded.
                        cc.getProxyingHandle().freezeProxy();
                        // only durables that are active on this broker
                        if((cc.getCWADSActiveBroker() != null) && 
                           (cc.getCWADSActiveBroker().getId() == cc.getId())) {
                            BrokerSubscription bs = cc.getDurableBrokerSubscription();
                            if (bs != null) {
                                int state = cc.getState();
                                switch (state) {
                                case -1:
                                case 0:
                                case 1: 
                                case 2:
                                case 3:
                                case 4:
                                case 5: { 
                                    if (DEBUG) {
                                        debug(cc.getUid() + "/" + cc.getAppid() + 
                                              "skip sending the other side a start" +
                                              " delivery because it's active here "+ 
                                                "but not in a started state:" + state);
                                    }
                                    break;
                                }
                                case 6:
                                case 7:
                                case 8: {
                                    if (DEBUG) {
                                        debug(cc.getUid() + "/" + cc.getAppid() + 
                                              "sending the other side a start delivery" +
                                              " because it's active here. state:" + state);
                                    }
                                    // The neighbor is recorded as started before the event is
                                    // sent, the same bookkeeping sendCWADSStartDelivery does for
                                    // broadcasts.
                                    cc.getProxyingHandle().addStartedInboundProxy(neighborcc.getId());
                                    InterbrokerHook.sendCWADSEvent(
                                        CWADS_STARTDELIVERY, 
                                        cc, 
                                        neighborcc.getId());
                                    break;
                                }
                                default: {
                                    if (DEBUG) {
                                        debug(cc.getUid() + "/" + cc.getAppid() + "skip sending " +
                                          "the other side a start delivery" +
                                          " because we're in an unknown state :" + state);
                                    }
                                }
                                }
                            }
                        }
                    } finally {
                        cc.getProxyingHandle().unfreezeProxy();
                    }
                }
            } finally {
                neighborcc.unlock();
            }
        }   
    }

/**
 * Static helpers that translate between an info's uid and appid strings and registrar contexts. In
 * info, this broker appears as the broker uid with appid "Broker" and maps to the durable's own
 * context; the inactive marker maps to null.
 */
private static final class CWADSInfoHelper {

    /**
     * True when the sender names itself as the durable's active broker, using case-sensitive
     * comparisons.
     */
    private static boolean activeAtSender(ICWADSInfo remoteInfo) {
        return (remoteInfo.getActiveUid().equals(
                    remoteInfo.getSenderUid()) && 
                remoteInfo.getActiveAppid().equals(
                    remoteInfo.getSenderAppid()));
        
    }
    /**
     * True when the durable's active broker is its own context, the local form of "active on this
     * broker".
     */
    private static boolean locallyActiveLocally(
        IClientContext localCC) {
        return ((localCC.getCWADSActiveBroker() != null) && 
                (localCC.getCWADSActiveBroker().getId() == localCC.getId()));
        
    }
    /**
     * True when the local record names the sender as the active broker; false when no active
     * broker is recorded.
     */
    private static boolean locallyActiveOnSender(
        IClientContext localCC, ICWADSInfo remoteInfo) {
        IClientContext localActiveCC = localCC.getCWADSActiveBroker();
        return ((localActiveCC != null) && 
                (localActiveCC.getUid().equals(remoteInfo.getSenderUid())) && 
                (localActiveCC.getAppid().equals(remoteInfo.getSenderAppid())));
    }
    private static String getSenderUidAppid(ICWADSInfo info) {
        return info.getSenderUid() + "/" + info.getSenderAppid();
    }
    private static String getActiveUidAppid(ICWADSInfo info) {
        return info.getActiveUid() + "/" + info.getActiveAppid();
    }
    private static String getActiveUidAppid(IClientContext cc) {
        if (cc.getCWADSActiveBroker() != null) {
            return cc.getCWADSActiveBroker().getUid() + 
                "/" + cc.getCWADSActiveBroker().getAppid();
        }
        return CWADS_INACTIVE + "/" + 
            CWADS_INACTIVE;
    } 
    private static String getUidAppid(IClientContext cc) {
        if (cc == null) {
            return "NULL";
        }
        return cc.getUid() + "/" + cc.getAppid();
    }
    /**
     * Returns UNREGISTERED in place of failing for an id the registrar does not know, so it is
     * usable inside debug messages.
     */
    private static String getUidAppid(long id) {
        try {
            return getUidAppid(AgentRegistrar.
                getAgentRegistrar().getClient(id));
        } catch (EClientNotRegistered e) {
            return "UNREGISTERED";
        }
    }
    /**
     * Returns null when the sender says inactive and the durable's own context when the sender
     * names this broker. Otherwise it throws EClientNotRegistered for an unknown remote broker,
     * which compareAndUpdateCC lets propagate.
     */
    private static final IClientContext getSenderActiveCC(
            IClientContext cc, ICWADSInfo remoteInfo) 
            throws EClientNotRegistered {
        IClientContext activecc = null;
        if(!inactiveOnSender(remoteInfo)) {
            if ((remoteInfo.getActiveUid().equals(Config.BROKER_UID)) &&
                (remoteInfo.getActiveAppid().equals(
                "Broker"))) {
                activecc = cc;
            } else {
                activecc = 
                    AgentRegistrar.getAgentRegistrar().getClient(
                        AddrUtil.stringToClientId(
                            remoteInfo.getActiveUid(), remoteInfo.getActiveAppid()));
            }
        }
        return activecc;
    }
    private static final IClientContext getSenderRestoringBrokerCC(
            IClientContext targetcc, ICWADSInfo info) {    
        // -1 means no restoring broker. An unregistered restoring broker also gives null, and this
        // broker, found by uid and appid, maps to the durable's own context.
        if (info.getRestoringBrokerId() != -1) {
            try {
                IClientContext cc =  AgentRegistrar.
                    getAgentRegistrar().getClient(info.getRestoringBrokerId());
                if ((!cc.getUid().equals(Config.BROKER_UID)) ||
                    (!cc.getAppid().equals("Broker"))) {
                    return cc;
                }
                // this broker is the restoring broker
                return targetcc;
            } catch (EClientNotRegistered ecnr) {
                // the restoring broker is no longer registered
                return null;
            }
        }
        return null;
    } 
    /**
     * Unlike the active broker, an unknown previous broker quietly becomes null, so a missing
     * registration does not stop the update.
     */
    private static final IClientContext getSenderPreviousCC(
            IClientContext targetcc, ICWADSInfo info) {    
        IClientContext previouscc = null;
        long previousid = -1;
        if (!info.getPreviousUid().equalsIgnoreCase(CWADS_INACTIVE)) {
            if ((info.getPreviousUid().equals(Config.BROKER_UID)) &&
                (info.getPreviousAppid().equals(
                "Broker"))) {
                previouscc = targetcc;
            } else {
                previousid = 
                    AddrUtil.stringToClientId(info.getPreviousUid(), 
                                              info.getPreviousAppid());
                try {
                    previouscc =  AgentRegistrar.
                        getAgentRegistrar().getClient(previousid);
                } catch (EClientNotRegistered ecnr) {
                    // previouscc doesn't have to be in client list
                }
            }
        } 
        return previouscc;
    } 
    /**
     * Either field holding the inactive marker is enough, while other checks look at the uid
     * alone.
     */
    private static boolean inactiveOnSender(ICWADSInfo remoteInfo) {
        return (remoteInfo.getActiveAppid().equals(CWADS_INACTIVE) || remoteInfo.getActiveUid().equals(CWADS_INACTIVE)); 
    }
    
    private static ICWADSInfo getLocalInfo(IClientContext cc) throws ESubscriptionNotFound  {
        return new CWADSInfo(cc);
    }
}



     /**
      * The payload's first long is the durable's client id. A durable no longer registered is
      * skipped, since it has been unsubscribed.
      */
     final void handleRemoteRestorePhasesDoneMgram(IMgram m) 
     throws IOException, InterruptedException {
        // a missing durable at this point is irrelevant
        try {
            IClientContext durableCC = m_reg.getClient(
                m.getPayloadInputStreamHandle().readLong());
           if(DEBUG) {
               debug("Remote restore done received for " + 
                     durableCC.getUid() + "/" + durableCC.getAppid() + 
                     " From: " + 
                     CWADSInfoHelper.getUidAppid(
                        m.getBrokerHandle().getSenderID())); 
           }
            durableCC.handleRemoteRestoreDone();
        } catch (EClientNotRegistered e) {
            // durable unsubscribed.  Ok. 
        }
    }

    /**
     * Records the sending broker as a live inbound proxy of the durable named in the payload;
     * handleLastMessageNotification removes it again.
     */
    final void handleFirstMessageNotification(IMgram m) throws IOException {
        try {
            IClientContext durableCC = m_reg.getClient(
                m.getPayloadInputStreamHandle().readLong());
           if(DEBUG) {
               debug("First Message Notification received for " + 
                     durableCC.getUid() + "/" + durableCC.getAppid() + 
                     " From: " + 
                     CWADSInfoHelper.getUidAppid(
                        m.getBrokerHandle().getSenderID())); 
           }
            durableCC.getProxyingHandle().addLiveInboundProxy(
                m.getBrokerHandle().getSenderID());
        } catch (EClientNotRegistered e) {
            // durable unsubscribed.  Ok. 
        }
    }
    

    /**
     * Counterpart of the first-message handler: the sending broker stops being a live inbound
     * proxy of the durable.
     */
    final void handleLastMessageNotification(IMgram m) throws IOException {
        try {
            IClientContext durableCC = m_reg.getClient(
                m.getPayloadInputStreamHandle().readLong());
           if(DEBUG) {
               debug("Last Message Notification received for " + 
                     durableCC.getUid() + "/" + durableCC.getAppid() + 
                     " From: " + 
                     CWADSInfoHelper.getUidAppid(
                        m.getBrokerHandle().getSenderID())); 
           }
            durableCC.getProxyingHandle().removeLiveInboundProxy(
                m.getBrokerHandle().getSenderID());
        } catch (EClientNotRegistered e) {
            // durable unsubscribed.  Ok. 
        }
    }
    
    /**
     * Called after disconnect paths. If the timer manager says the durable's disconnect timer has
     * not run out, it prints the appid and a stack trace and carries on without throwing. Without
     * a registrar or timer manager it does nothing.
     */
    private void assertNoTimer(IClientContext cc) {
        if (m_reg == null || m_reg.getDisconnectTimerManager() == null) {
            return;
        }
        if (!m_reg.getDisconnectTimerManager().outOfTime(cc.getId())) {
            System.out.println("Rogue timer running for:" + cc.getAppid());
            Thread.dumpStack();
        }
    }

    /**
     * Removes the sending broker from the durable's started inbound proxies. It is the counterpart
     * of addStartedInboundProxy and answers the delivery-finished mgrams that handleMessage sends
     * for rejected or unknown targets.
     */
    final void handleDeliveryFinishedNotification(IMgram m) throws IOException {    
        try {
            IClientContext durableCC = m_reg.getClient(
                m.getPayloadInputStreamHandle().readLong());
           if(DEBUG) {
               debug("Delivery Finished Notification received for " + 
                     durableCC.getUid() + "/" + durableCC.getAppid() + 
                     " From: " + 
                     CWADSInfoHelper.getUidAppid(
                        m.getBrokerHandle().getSenderID())); 
           }
            durableCC.getProxyingHandle().removeStartedInboundProxy(
                m.getBrokerHandle().getSenderID());
        } catch (EClientNotRegistered e) {
            // durable unsubscribed.  Ok. 
        }
    }
}
