package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.EUnknownBrokerHost;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.NegotiatedConnectParms;

/**
 * A broker-to-broker Connection that convertToCollective turns into an interbroker
 * AgentConnection. m_mark coordinates the listener pause: 0 initially, 1 pause requested, 2
 * paused, -1 connection dropped.
 */
final class CollectiveConnect extends Connection
{
    /**
     * Read once when the class is initialised, not for each connection.
     */
    private static Interbroker s_ib = Interbroker.getInterbroker();

    /**
     * Undoes a half-made registration: closes the new connection first, then disconnects the
     * client if it is still connected. With no context passed it looks the client up; an
     * unregistered id means nothing is left to undo.
     */
    private static final void ensureConnectionClosed(AgentRegistrar reg, 
                                                     long id, 
                                                     AgentConnection new_con,
                                                     IClientContext ccParam)
    {
        // make the code more robust in face of errors during connection establishment
        IClientContext cc = ccParam;
        new_con.close();
        if (cc == null)
        {
            try
            {
                cc = reg.getClient(id);
            }
            catch (EClientNotRegistered e)
            {
                return;
            }
        }
        if (cc.isConnected())
        {
            reg.disconnect(id, false, true, new_con);
        }
    }

    CollectiveConnect(Neighbor n) throws EGeneralException
    {
        // Connects with the broker's own credentials; the temporary handler is named after the
        // neighbor.
        super(
            "Broker connect",
            new Credentials(Config.BROKER_UID, Config.BROKER_PWD),
            new TempMessageHandler(n.getName())
        );
        m_neighbor = n;
        Hashtable properties = new Hashtable();
        
        Config.getConnectionProperties(properties);
        setProperties(properties);
        
        //wait for  up to msecs for socket connection
        super.setSocketConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT);
        
        //wait for  up to msecs for connect
        super.setConnectTimeout(Config.CLUSTER_CONNECT_TIMEOUT);
        
        // initialize ping setting
        if (Config.CLUSTER_PING_TIMEOUT > 0)
        {
            // The sync ping interval is only set when a cluster ping timeout above zero is
            // configured.
            super.setSyncPingInterval(Config.CLUSTER_BROKER_PING_INTERVAL);
        }
    }
    
    public String toString()
    {
        return "CollectiveConnect " + m_neighbor;
    }
    
    //private| ****methods****
    void pauseListener(long token) throws ENotConnected, InterruptedException
    {
        if (InterbrokerConfig.DEBUG)
        {
            debug("Pause Listening...");
        }
        
        IMgram request = null;
        if (InterbrokerConfig.DEBUG)
        {
            debug("Token is " + token);
        }
        
        request = MgramFactory.getMgramFactory().buildIBConvertMgram(token, getChannel());
        
        if (InterbrokerConfig.DEBUG)
        {
            debug("Length of request is " + request.networkLength());
        }
    
        
        // If we ever put the m_mark check back in here, we will need to undo the optimization in 
        // progress.message.interbroker.InterbrokerListenThread.cleanupAfterExit() to keep from
        // locking mutex.  Also, synchronization may be required elsewhere.
        
        synchronized(this)
        {
            // A dropped connection cannot be paused. Otherwise the mark moves to 1 and waiters are
            // woken so the listener can see the request in pauseIfMark.
            if (m_mark == -1)
            {
                throw new ENotConnected();
            }
            else
            {
                m_mark = 1;
                notifyAll();
            }
        }
    
        // Sent outside the lock so the listener can take the monitor and move the mark from 1 to 2
        // meanwhile. Written at once: the listener may pause on the reply it handled before, and
        // the sender, killed then, would drop the request still queued.
        getSender().sendThrough(request);
        
        if (InterbrokerConfig.DEBUG)
        {
            debug("Sent ib_convert mgram");
        }
        
        synchronized(this)
        {
            //stop sending data
            while (m_mark == 1)
            {
                // Waits until pauseIfMark sets 2 or connDroppedIBHook sets -1; -1 means the pause
                // failed.
                wait();
            }
            if (m_mark == -1)
            {
                throw new ENotConnected();
            }
        }
    
        
        if (InterbrokerConfig.DEBUG)
        {
            debug("Listening should be paused.");
        }
    
    }
    
    /**
     * Runs on the listener thread. When a pause is pending it reports 2, wakes pauseListener, and
     * stops its own thread so no further input is read from the socket.
     */
    protected void pauseIfMark()
    {
        synchronized(this)
        {
            if (m_mark != 1)
            {
                return;
            }
            if (InterbrokerConfig.DEBUG)
            {
                debug("Notice to pause the listener");
            }
            m_mark = 2;
            if (InterbrokerConfig.DEBUG)
            {
                debug("...listener paused");
            }
            notifyAll();
        }
        Thread.currentThread().stop();
    }
    
    /**
     * Sets -1 and wakes pauseListener so it throws ENotConnected instead of waiting forever; the
     * ack exchanger is told first.
     */
    protected synchronized void connDroppedIBHook()
    {
        if (InterbrokerConfig.DEBUG)
        {
            debug("connection dropped, setting m_mark to -1");
        }
        if ( m_gax != null )
        {
            m_gax.notifyConnDropped();
        }
        m_mark = -1;
        notifyAll();
    }
    
    //****non-private****
    
    /**
     * Connects to peer, by tcp and converts to eg based queuing.
     * Issues CONVERT to peer, and waits for reply with token... withough this
     * token, broker will just drop connection.
     * Then synchronizes msg ids, and exchanges ACKs to without the peer's
     * ack, it will also drop connection!!!
     * Then pauses the mainloop thread (and validates it has actually
     * paused.)
     * Then kills reader and sender threads, so peer doesn't recieve XE_CLOSE.
     * Then activates peer in agentregistrar using existing agentconnection
     * object.
     * Then sends CONVERT mgram to peer - informing to activate in eg land.
     * @param hostPort peer broker's host, port string
     * @param waitFor how long to wait for REPLY from peer broker
     * @param secondaryAcceptor broker is currently acting as a secondary acceptor
     * @return false if problems encountered during conversion process, and
     *         broker will consider connection dropped.
     * @throws ENetworkFailure if unable to connect via tcp to provided host,port
     */
    boolean convertToCollective(
        String hostPort,
        int waitFor,
        boolean secondaryAcceptor)
        throws EGeneralException
    {
        AgentRegistrar reg = s_ib.getAgentRegistrar();
        long token = 0L;
        
        try
        {
            String host = null;
            
            try
            {
                BrokerURL brokerURL = new BrokerURL(hostPort);
                host = brokerURL.getBrokerHostName();
            }
            catch (MalformedURLException m)
            {
                // this can't happen
            }

            // host stays null when the URL cannot be parsed, so a bad hostPort ends here as
            // EUnknownBrokerHost.
            if (host == null || host.trim().length() == 0)
            {
                throw new EUnknownBrokerHost(hostPort);
            }
    
            //does not retry connection to target broker
            connect(hostPort);
            
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("Connected to " + hostPort, 3);
            }
            
            //send CONVERT and await reply from peer.
            Label local = new Label();
            local.setRouteLimit(1);
            
            // create & send the msg
            Message msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
            // Step byte 1 marks the first CONVERT; the activation message later sends 2 followed
            // by this broker's id.
            msg.write( (byte)1 );
    
            // tell the peer whether this broker is primary and whether it is a secondary acceptor
            configMsgPrimaryBroker(msg, secondaryAcceptor);    
                        
            // send the connect message on the default session-id
            msg = getDefaultSession().request(new Envelope(msg, local), waitFor);
    
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("Received reply from " + m_neighbor, 3);
            }
            
            try
            {
                // The reply's first long is the peer's token. An empty reply means the peer
                // refused, and conversion ends with false after cleanup.
                token = msg.readLong();
                m_neighbor.setToken(token);
            }
            catch (EOFException e)
            {
                if (InterbrokerConfig.DEBUG)
                {
                    BrokerComponent.getComponentContext().logMessage("Broker rejected interbroker request: " + m_neighbor, 2);
                }
                cleanUp();
                return false;
            }
            catch (IOException e)
            {
                // Other read errors are only logged; token stays 0 and that value is used in the
                // ack exchange and connectEvent.
                if (InterbrokerConfig.DEBUG)
                {
                    BrokerComponent.getComponentContext().logMessage("Error reading convert reply from " + m_neighbor + ": " + e.getMessage(),
                                         e, 2);
                }
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }    
            
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage( "Token extracted: " + token, 3);
            }
            // exchange msg IDs and acks
            m_gax = new GuarAckExchanger(getDefaultSession(),
                                         reg.getId(),
                                         m_neighbor.getID(),
                                         token,
                                         true);
            // Message ids and acks must be exchanged using the token, or the peer drops the
            // connection.
            m_gax.doExchange();
            
            // pause the listener
            pauseListener(token);
            
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("Listener paused", 3);
            }
        }

        catch (EGeneralException e)
        {
            // Cleanup runs on every failure path here; interruption is rethrown as EInterrupted.
            cleanUp();
            throw e;
        }
        
        catch (InterruptedException e)
        {
            cleanUp();
            throw new EInterrupted();
        }

        catch (Exception e)
        {
            cleanUp();
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return false;
        }    
        
        //at this point its safe to convert the store connection to an
        //intebroker connection.
        
        ClientSecurityContext csc = null;
        AgentConnection new_con = null;
        try
        {
            // set up a new agentconnection
            new_con =
                new InterbrokerConnection(getSocket(), m_neighbor);
            (
            (InterbrokerListener) new_con.getAgentListener())
                .setClientSessionVer(
                getBrokerSessionVer());
    
            // The new connection takes over this connection's negotiated parameters and peer
            // product version.
            new_con.setNegotiatedConnectParms(
                NegotiatedConnectParms.buildNegotiatedConnectParms(m_brokerConnectParms));
            new_con.setPartnerProductVersion(getPartnerProductVersion());

    
            // Kills the client-side sender for this channel so the socket passes to the new
            // connection without a close reaching the peer.
            getClientSender().kill(true, getChannel(), false); // close the pending reply
            // Cloned so setting the neighbor's uid and appid does not change this connection's
            // context.
            csc = (ClientSecurityContext) getSecurityContext().clone();
           
            String uid=m_neighbor.getName();           
            csc.setUidAppid(uid, "Broker");

            if (Config.ENABLE_SECURITY)
            {
                csc.setPrincipal(reg.getSecurityBean().getUser(uid));
                // With security on, a neighbor with no known principal ends conversion with false.
                if (csc.getPrincipal() == null)
                {
                    cleanUp();
                    return false; // neighbor has no known principal
                }
            }
            
            new_con.connectSuccess(getChannel(), csc, csc.getClientId());
    
            new_con.checkLimits(0, csc.getAppid(), csc);
            new_con.getAgentListener().setCommonSecurityContext(csc);
    
            // prepare the AgentConnection for decryption if necessary
            if (Config.ENABLE_QOPSECURITY)
            {
                // if session key is null then this Agent cannot speak to
                // QOP facilities
                byte[] sessionKey = csc.getSessionKey();
                // With QOP security on, a null session key means the neighbor cannot use message
                // protection, so conversion fails.
                if (sessionKey == null)
                {
                    if (DEBUG)
                    {
                         BrokerComponent.getComponentContext().logMessage(
                                 "Neighbor " + hostPort + " does not have security enabled.",
                                 3);
                    }

                    cleanUp();
                    return false;
                }
                new_con.getAgentSender().initMessageProtection(sessionKey);
            }
        } 
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            cleanUp();
            
            return false;
        }
        
        //once issuing convert mgram, the Store becomes a connection
        m_state = 1;
        
        cleanUp();
        
        long id = m_neighbor.getID();
        //register with local broker!
        if (InterbrokerConfig.DEBUG)
        {
            BrokerComponent.getComponentContext().logMessage( "Creating " + new_con.getListener()
                    + " in thread " + Thread.currentThread() + " for " + m_neighbor, 3);
        }
    
        IClientContext cc = null;
        
        try
        {
            // On failure cc is still null, so ensureConnectionClosed looks the client up by id
            // itself.
            reg.connect(id, new_con, true);
        }
        catch (EGeneralException e)
        {
            //make code more robust in face of errors during connection establishment
            ensureConnectionClosed(reg, id, new_con, cc);
            throw e;
        }
        catch (InterruptedException e)
        {
            ensureConnectionClosed(reg, id, new_con, cc);
            throw new EInterrupted();
        }
        
        // Set only once registration succeeded; getActivated reports it.
        m_activated = true;
        
        s_ib.activate(id);
        
        reg.postConnect(id, getChannel());

        try
        {
            cc = reg.getClient(id);
            // Delivery starts only after activation and postConnect for this id.
            cc.startDelivery(null);
        }
        catch (EClientNotRegistered e)
        {
            //this can't happen.
            new_con.close(); //close channel
            throw new ENotConnected();
        }

        RouterManager rm = reg.getRouterManager();
        // Routing, the GS manager and clustered queues learn of the neighbor before its listener
        // is started.
        rm.getRouteForwarder().onNewConnection(m_neighbor, false);
        reg.getGSManager().onNewConnection(m_neighbor, false);
        reg.getClusteredQueueManager().onNewConnection(m_neighbor);
        if (InterbrokerConfig.DEBUG)
        {
            BrokerComponent.getComponentContext().logMessage("Starting " + new_con.getListener()
                    + " for " + m_neighbor, 3);
        }

        // if it returns true, should be ok
        boolean connectFailure = false;
        // Failing to start the listener, failing to reach its main loop, and interruption are all
        // handled the same: undo the registration and throw ENotConnected.
        if (new_con.getListener().startIfNotStartedOrShutdown())
        {
            if (DEBUG)
            {
                debug("Started Listener");
            }
            try {
                if (!new_con.getAgentListener().waitForMainLoop())
                {
                    if (DEBUG)
                    {
                        debug("Failed to reach main loop");
                    }
                    connectFailure = true;
                }
            }
            catch (InterruptedException e) {
                if (DEBUG)
                {
                    debug("Interrupted to reach main loop");
                }
                connectFailure = true;
            }
        }
        else {
            if (DEBUG)
            {
                debug("Failed to start listener");
            }
            connectFailure = true;
        }
        if (connectFailure)
        {
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage( new EAssertFailure("Interbroker Listener thread didn't start"), 2);
            }
            //make code more robust in face of errors during connection establishment
            ensureConnectionClosed(reg, id, new_con, cc);
            throw new ENotConnected();
        }

        try
        {
            Message msg = new Message(InterbrokerConfig.addPrefix("CONVERT"));
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("  OOPS 1", 3);
            }
            // Step byte 2 asks the peer to activate; this broker's id follows, then the same
            // primary and secondary-acceptor flags as the first CONVERT.
            msg.write((byte) 2);
            msg.writeLong(reg.getId());
            configMsgPrimaryBroker(msg, secondaryAcceptor);
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("  OOPS 2", 3);
            }
            // Sent through the interbroker session now that the neighbor is registered under its
            // id.
            s_ib.getIBSession().publish(id, msg, 0, false);
            if (InterbrokerConfig.DEBUG)
            {
                BrokerComponent.getComponentContext().logMessage("  OOPS 3", 3);
            }
        }
        catch (ENetworkFailure enf)
        {
            // network failures during broker shutdown are expected and not logged
            if (!Broker.isInShutdown())
            {
                BrokerComponent.getComponentContext().logMessage(enf, 2);
            }   
        }
        catch (EGeneralException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        
        
        if (InterbrokerConfig.DEBUG)
        {
            BrokerComponent.getComponentContext().logMessage("Connected!", 3);
        }
        
        // Reached even when the activation message could not be sent, which is only logged, so
        // connect still returns true.
        s_ib.connectEvent(m_neighbor, token);
        
        return true;
    }
    
    private static void configMsgPrimaryBroker(Message msg, boolean secondaryAcceptor)
    {
        // A non-replicated broker always reports itself primary. Both flags are written last,
        // primary first, and the peer reads them in that order.
        boolean primaryBroker = (Config.REPLICATED) ? Config.PRIMARY : true;
        
        msg.writeBoolean(primaryBroker);
        msg.writeBoolean(secondaryAcceptor);    
    }
    
    final boolean getActivated()
    {
        return m_activated;
    }

    public byte selectSessionVer(
        byte defaultSessionVer,
        byte serverSessionVer)
    {
        // The neighbor decides which session version to use.
        return m_neighbor.selectSessionVer(
            defaultSessionVer,
            serverSessionVer);
    }

    //private| ****member data****
    private byte m_mark;
    private Neighbor m_neighbor;
    private GuarAckExchanger m_gax = null;
    private boolean m_activated = false;
} // class CollectiveConnect
