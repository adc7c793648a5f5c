package progress.message.ft;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;

/**
 * Temporary client connection to the peer broker. It fetches a conversion token, hands its socket
 * to the ReplicationChannel, registers the peer and sends the final convert request. It is cleaned
 * up whether or not conversion succeeds.
 */
final class ReplicationConnect extends Connection
{
    private static final String PARAMETER_ABSENT =
	ReplicationConnect.class.getName() + " - parameter absent in message: ";

    /**
     * Pause handshake state. 0 means idle, 1 means a pause was requested and is waiting for the
     * reader thread, 2 means the reader thread reached the pause, and -1 means the connection
     * dropped. Once -1 is set, pauseListener() always throws ENotConnected.
     */
    private byte m_mark;
    private ConnectionManager m_connMgr = null;
    private ReplicationChannel m_channel = null;
    private boolean DEBUG1  = false;

    ReplicationConnect(ReplicationChannel channel,
                       ConnectionManager cm)
        throws EGeneralException
    {
        // Connect to the peer broker with the broker's own credentials.
        super("FailoverBroker connect",
                  new Credentials(Config.BROKER_NAME, Config.BROKER_PWD),
                  new TempMessageHandler());

        m_connMgr = cm;
        m_channel = channel;
        if (DebugState.GLOBAL_DEBUG_ON)
        {
            debugName("ReplicationConnect " + m_channel.getName());
        }
        DEBUG1 = checkDebugFlags(64);

        //To get connection properties to send to peer
        Hashtable properties = new Hashtable();
        Config.getConnectionProperties(properties);
        setProperties(properties);
        ReplicationChannel.setConnectionProperties(properties);

        // allow to connect to STANDBY
        setStandbyBrokerConnectAllowed(true);

        setSocketConnectTimeout(Config.FT_CONNECT_TIMEOUT);
        setConnectTimeout((int) Config.FT_CONNECT_TIMEOUT);
    }

    public String toString()
    {
	return "ReplicationConnect " + m_connMgr;
    }

    /**
     * Blocks until pauseIfMark() sets the mark to 2 or the connection drops. The mark is set to 1
     * before sending, so a reader thread that handles the reply straight away already sees the
     * pause request.
     */
    void pauseListener(long token)
        throws ENotConnected, InterruptedException
    {
        if (DEBUG) debug("ReplicationConnect: Pause Listening, token = " + token);

	IMgram request = m_connMgr.buildInitConvertRequest(
            this.getChannel(), token);
        synchronized(this)
        {
            // Checked under the lock so a drop that already happened cannot leave this thread
            // waiting forever.
            if(m_mark == -1)
            {
                throw new ENotConnected();
            }
            m_mark = 1;
        }
        if (DEBUG) debug("sending mgram of type " + request.getType() +
                         ", length of request is " + request.networkLength());
        // Written at once: the reader may pause on the reply it handled before, and the sender,
        // killed then, would drop the request still queued.
        getSender().sendThrough(request);
        if (DEBUG) debug("sent FT_CONVERT mgram to initiate " +
                         "passive convert on the paired FT broker");

        synchronized(this)
        {
            // Loops to survive spurious wakeups and exits only on 2 or -1.
            while (m_mark == 1)
            {
                this.wait();
            }
            if(m_mark == -1)
            {
                throw new ENotConnected();
            }
        }

        if (DEBUG) debug("ReplicationConnect: ClientListener paused");
    }


    /**
     * Called from the reader thread of the conversion connect
     * to signal the paused thread that the pause was completed.
     *
     */
    protected void pauseIfMark()
    {
        synchronized (this)
        {
            if(m_mark != 1)
            {
                return;
            }
            if (DEBUG) debug("ReplicationConnect: About to pause the listener");
            m_mark = 2;
            notifyAll();
        }

        // Reached only when a pause was pending. The calling thread is stopped after the waiter is
        // released, so it reads nothing more from the socket that is about to be handed over.
        Thread.currentThread().stop();
    }

    /**
     * Called when the connection is dropped.
     *
     */
    protected synchronized void connDroppedIBHook()
    {
        if(DEBUG) debug("ReplicationConnect: connection dropped by " +
                        Thread.currentThread() + ", setting m_mark to -1");
        m_mark = -1;
        notifyAll();
    }

    /**
     * Returns true only after the channel owns the socket, the peer is registered and the final
     * convert request was sent. Returns false with no channel, on a version mismatch, on an
     * unreadable reply or another error before the pause, with no principal, or when channel
     * connect or the final send fails (the channel is then closed).
     */
    boolean convert() throws EGeneralException
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        long token = 0;
        String remoteAppID = null;
	String peerURL = null;

        if(m_channel == null)
        {
            return false;
        }

        // Extract the peer broker URL from the channel information.
        peerURL = m_channel.getRemoteURL();

        try
        {

            if (DEBUG)
            {
                debug("ReplicationConnect: " +
                      "Connecting to " + peerURL + " using id = " +
                      m_connMgr.getConnectID());
            }

            connect(peerURL);

            if (DEBUG1)
            {
                 debug("ReplicationConnect.convert: " +
                       "Connected " + peerURL+
                       " partnerSessionVer= " + getBrokerSessionVer() +
                       " partnerProductVer= " + getPartnerProductVersion());
            }

            // Now send a 'convert' request to read the token. The token
            // will be used by both the connections to associate the
            // two parts of a protocol connection.
            Label local = new Label();
            local.setRouteLimit(1);

            // The field order written here must match the order the peer reads: byte 1, active
            // flag, recovered state, has-connections flag, standalone connection count, failover
            // metrics difference.
            Message msg = new Message(FailoverConfig.addPrefix("CONVERT"));
            msg.write((byte)1);

            // The local broker counts as active if it is asserting active, if the state manager
            // reports active, or if the replication broker state is 6.
            boolean isLocalActive = m_connMgr.getReplicationManager().isAssertingActive() ||
                BrokerStateManager.getBrokerStateManager().isActive() ||
                m_connMgr.getReplicationManager().getBrokerState() == 6;

            m_connMgr.getReplicationManager().setLocalBrokerRole(
                isLocalActive);

            msg.writeBoolean(isLocalActive);
            msg.writeInt(m_connMgr.getReplicationManager().getRecoveredState());

            msg.writeBoolean(m_connMgr.getReplicationManager().hasReceivedConnections());
            msg.writeLong(m_connMgr.getReplicationManager().getStandaloneConnectionCount());
            msg.writeLong(m_connMgr.getReplicationManager().getFailoverMetricsDifference());

            // Read the expected reply, which is expected to contain the
            // token assigned to this pair of connections
            Message respMsg = getDefaultSession().request(
                new Envelope(msg, local));

            if (DEBUG) debug("ReplicationConnect: Received reply for the " +
                             "GET_TOKEN convert request");
            try
            {
                // The reply carries the token (long), the remote app id (int), the peer active
                // flag, the recovered state and the has-client flag, then two optional longs.
                token = respMsg.readLong();
                remoteAppID = m_connMgr.setRemoteAppID(respMsg.readInt());

                // Pass the peer broker's state from the reply on to the
                // ConnectionManager.
                boolean isPeerActive = respMsg.readBoolean();
                int peerRecoveredState = respMsg.readInt();
                boolean peerHasClientConnected = respMsg.readBoolean();

                long peerConnectionCount = 0;

                // A reply that ends before this field leaves the count at 0 and logs the absence
                // at level 2, instead of failing the conversion.
                if (respMsg.available() > 0)
                {
                    peerConnectionCount = respMsg.readLong();
                }
                else
                {
                  Config.logMessage(PARAMETER_ABSENT +
                    "peerConnectionCount", 2);
                }

                long peerFailoverMetricsDifference = 0;

                if (respMsg.available() > 0)
                {
                    peerFailoverMetricsDifference = respMsg.readLong();
                }
                else
                {
                    Config.logMessage(PARAMETER_ABSENT +
                      "peerFailoverMetricsDifference", 2);
                }
                m_connMgr.setRemoteBrokerState(isPeerActive,
                                               peerRecoveredState,
                                               peerHasClientConnected,
                                               peerConnectionCount,
                                               peerFailoverMetricsDifference);
                // Can throw EBrokerVersionMismatch, which cleans up and returns false below.
                m_connMgr.validateDirectionOfReplication(getBrokerSessionVer(),getPartnerProductVersion());

            }

            // the partner broker's version does not match
            catch (EBrokerVersionMismatch bvm)
            {
                if (DEBUG) debug("ReplicationConnect: " +
                                 "BrokerVersionMismatch from the paired FT broker : " + bvm, bvm);
                cleanUp();
                return false;
            }
            catch (EOFException eof)
            {
                if (DEBUG) debug("ReplicationConnect: " +
                                 "Paired FT broker rejected convert request: " +
                                 "no token returned", eof);
                cleanUp();
                return false;
            }
            catch (IOException ex)
            {
                if (DEBUG) debug("ReplicationConnect: " +
                    "Error reading convert reply from the paired FT broker : "+ex, ex);
                cleanUp();
                return false;
            }

            if (DEBUG) debug("ReplicationConnect: " +
                             "Received token from the paired FT broker, " +
                             "token = " + token);

            // Pause the client listener thread so that it does not
            // process any more client messages during the conversion.
            pauseListener(token);
            if (DEBUG) debug("ReplicationConnect: Listener paused");
        }
        catch (EGeneralException x)
        {
            cleanUp();
            throw x;
        }
        catch (InterruptedException x)
        {
            cleanUp();
            throw new EInterrupted();
        }
        catch (Exception x)
        {
            cleanUp();
            x.printStackTrace();
            return false;
        }

        // At this point we have the 'token' and we can officially
        // create a new ReplicationSessionContext and make the
        // ConnectionManager 'live'.

        // kill the client sender
        getClientSender().kill(true, getChannel(), false);

        // The uid and app id are set on a clone, and that clone goes into the session context.
        ClientSecurityContext csc = (ClientSecurityContext)getSecurityContext().clone();
        String uid = Config.BROKER_NAME;
        csc.setUidAppid(uid, remoteAppID);

        // With security enabled, the conversion stops if no principal exists for the broker uid.
        if (Config.ENABLE_SECURITY)
        {

          csc.setPrincipal(reg.getSecurityBean().getUser(uid));

          if (csc.getPrincipal() == null)
          {
              if (DEBUG) debug("Conversion stop due to " +
                               "principal is not set in the client " +
                               "security context");
              cleanUp();
              return false;
           }
        }
        ReplicationSessionContext sc =
            new ReplicationSessionContext(
                token, getBrokerSessionVer(), csc, getPartnerProductVersion());

        // Hands the socket to the channel with a fresh random value. A false result means the
        // channel did not take it.
        if (!m_channel.connect(getSocket(),
                               ProgressSecureRandom.theSecureRandom().nextLong(),
                               sc, true))
        {
            cleanUp();
            return false;
        }

        m_state=1;                              /* set as connected */

        // cleanup this temporary connection.
        cleanUp();

        try
        {
            reg.connect(m_connMgr.getRemoteID(),
                        m_connMgr.getConnection(), false);
            m_connMgr.activate();
        }
        catch (EClientNotRegistered x)
        {
            m_channel.close();
            throw new ENotConnected();
        }
        catch (EGeneralException x)
        {
            m_channel.close();
            throw new EInterrupted();
        }
        catch (IOException x)
        {
            m_channel.close();
            throw new EInterrupted();
        }
        catch (InterruptedException x)
        {
            m_channel.close();
            throw new EInterrupted();
        }

        // Now we want to switch the pair of connections to a 'normal' state
        // so we will start the listener.
        m_channel.startListener();

        // Now send a 'convert' request to start the FT protocol.
        IMgram request = m_connMgr.buildFinalConvertRequest(
                this.getChannel(), token);

        if (DEBUG) debug("ReplicationConnect: " +
            "Sending FT_CONVERT mgram to complete " +
            "passive convert on the paired FT broker");

        try
        {
            m_channel.getAgentSender().sendThrough(request);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            m_channel.close();
            return false;
        }

        // We are connected. Do post connect processings at the ConnectionManager.
        m_connMgr.postConnect();

        if (DEBUG) debug("ReplicationConnect: " +
                         "Connected!!!!!!!!!!!!!!!");
        return true;
    }

    /**
     * The session version choice is delegated to the connection manager.
     */
    public byte selectSessionVer (byte defaultSessionVer, byte serverSessionVer)
    {
        return m_connMgr.selectSessionVer (defaultSessionVer, serverSessionVer);
    }
}
