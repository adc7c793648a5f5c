package progress.message.ft;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentSender;
import progress.message.broker.Config;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;

/**
 * Listener on a ReplicationChannel. It routes mgrams that are neither requests nor replies, and
 * some unexpected types, to the ConnectionManager as replication traffic.
 */
final class ReplicationListener extends AgentListener
{
    private ReplicationManager m_rm;
    private ConnectionManager  m_cm;
    private long m_adminClientId;
    private String m_adminClientDirectedAddr = null;
    private ReplicationChannel m_channel = null;
    /**
     * Socket id captured at construction. resetConnection() and fatalError() compare it with the
     * channel's current socket to detect a replaced connection.
     */
    private long m_socketId = -1;

    ReplicationListener(AgentConnection con,
                        ReplicationManager rm)
        throws IOException
    {
        super("ReplicationListener of", con);
        m_rm = rm;
        m_cm = rm.getConnectionMgr();
        m_channel = (ReplicationChannel)con;
        m_socketId = con.getSocketId();

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
	m_adminClientId = reg.getAdminConnection().getClientId();
	m_adminClientDirectedAddr =
            SessionConfig.getDirectedSubject(
                reg.getAdminConnection().getEffectiveUid(),
		reg.getAdminConnection().getApplicationId(),
		reg.getCollective(), Config.BROKER_UID, "Swizzle");
    }

    protected void setClientSessionVer(byte clientSessionVer)
    {
        super.setClientSessionVer(clientSessionVer);
    }

    /**
     * The channel handles the ping before the superclass does.
     */
    protected void handlePing(IMgram m)
	throws EUnexpectedMgram
    {
	m_channel.handlePing(m);

	// continue on in the superclass...
	super.handlePing(m);
    }

    protected void handleAck(IMgram m)
    {
        // In certain cases, there may be catchup replication requests that
        // are in flight (in the write queue of the peer broker) when the
        // conversion happens. Because of this, we may begin to receive
        // those replication responses after the conversion. Therefore we
        // need special handling to process both replication mgrams along
        // with acks/nacks.
        m_cm.rcvdReplicationAck(m);

        return;
    }

    /**
     * Define the handling of non-requestly mgrams.
     * In the ft case, this will be an ACK. (although we're also handling
     * events just temporarily until ft supports its own event repl.
     *
     */
    protected void handleNormal(IMgram m)
        throws EIntegrityCompromised
    {
        /*
         * For a non-requestly mgram, assume that it's an OK response mgram.
         */
        if (m.isRequest() || m.isReply())
        {
            try
            {
                super.handleNormal(m);
            }
            catch (InterruptedException ie)
            {
                // handleNormal may throw only EIntegrityCompromised, so an interruption is
                // surfaced as an assertion failure.
                throw new EAssertFailure("queueMsg() interrupted " +
                                         "in deliverToQueues()");
            }
        }
        else
        {
            m_cm.rcvdReplicationMgram(m);
        }
    }

    private boolean m_activeConnect = false;

    void setActiveConnect(boolean activeConnect)
    {
        m_activeConnect = activeConnect;
    }

    /**
     * The active side first announces the channel with its session id and socket id. Exactly one
     * mgram is then read, and only FT_CONVERT completes the loop. Anything else resets the connection
     * and is rethrown.
     */
    protected void preconnectLoop(BrokerConnectHandshaker handshaker)
	throws IOException, EMgramFormatError, EUnexpectedMgram
    {
	if (DEBUG)
        {
            debug("entering preconnectLoop()...");
        }

        /*
         * Create mgram here. As the only client, expect sync mgram
         * to convert this to a regular connection.
         */
        try
        {
            if (m_activeConnect)
            {
                AgentSender as = m_channel.getAgentSender();

                // Throwing here sends the missing sender through the same reset path as a read
                // failure.
                if (as == null)
                {
                    throw new IOException();
                }

                as.send(m_rm.getConnectionMgr().buildNewChannelRequest(0,
                    m_channel.getSessionContext().getSessionId(),
                    m_channel.getSocketId()));
            }

            IMgram m = m_converter.createMgram(m_is);

	    switch (m.getType())
            {
                case IMgram.FT_CONVERT:
                    m_channel.handleConvert(m);
                    if (DEBUG)
                    {
                        debug("exiting preconnectLoop()...");
                    }
                    return;
                // CONNECT and type 4 are only logged and still end as EUnexpectedMgram.
                case IMgram.CONNECT:
                case 4:
                    if (DEBUG)
                        debug("Peer is attempting to establish a new session.");
                    break;
                default:
                    break;
            }

            // anything other than a convert mgram is unexpected here
            throw new EUnexpectedMgram(m);
        }
        catch (IOException ioe)
        {
            resetConnection();
            throw ioe;
        }
        catch (EMgramFormatError mfe)
        {
            resetConnection();
            throw mfe;
        }
        catch (EUnexpectedMgram ume)
        {
            resetConnection();
            throw ume;
        }
    }

    /**
     * Release a replaced connection, otherwise mark the connect attempt
     * as failed.
     */
    private void resetConnection()
    {
        // A different socket id means the channel got a new socket after this listener was
        // created.
        if (m_socketId != m_channel.getSocketId())
        {
            // if the current connection was replaced, just release it to create
            // a new one.
            m_connection = null;
        }
        else
        {
            // otherwise keep the current connection and start over with
            // preconnectLoop()
            m_failedConnectAttempt = true;
        }
    }

    /**
     * Skips the challenge/response handshake.
     */
    protected void connectLoop(BrokerConnectHandshaker handshaker)
    {
	// no correlation and bid validation on this client
	if (DEBUG) debug("connectLoop(): skipping C/R handshake");
    }

    /*
     * refine to create a thread name based on the replication channel
     * connection
     *
     */
    protected void setThreadName()
    {
        String name = m_threadNamePrefix;

        if (null != m_connection)
        {
            name += " " + m_connection;
            name += ", socketId=" + m_connection.getSocketId();
        }

        setThreadName(name);
    }

    /**
     * Do-nothing stub just to make this abstract method 'go away'.
     */
    protected void connectSender() throws Exception {}

    /**
     * Refine the default mgram handling for ClientListener.
     *
     */
    protected boolean handleUnexpectedMgramType(IMgram m, int phase)
    {
        // Only phase 2 is refined. Returning true marks the mgram as handled, and false leaves it
        // to the caller.
        if (phase == 2)
        {
            switch (m.getType())
            {
            case IMgram.STATE_EVENT:

                if (DEBUG)
                {
                    IStateEvent evt = m.getStateEventHandle().getStateEvent();
                    debug("Evt Received: " + evt);
                }

            // STATE_EVENT has no break on purpose, so it is also delivered as a replication mgram.
            case IMgram.OPERATION:
            case IMgram.REPLICATED:
                m_cm.rcvdReplicationMgram(m);
                return true;

            case IMgram.REPLICATION_REQUEST:
                if (DEBUG) debug("Replication request/reply mgram received.");
                m_cm.rcvdReplicationRequest(m);
                return true;

            default:
                break;
            }
        }

        return false;
    }

    protected void fatalError(IMgram m, int channel)
    {
        if (DEBUG && channel != 0)
        {
            debug("fatalError() - message received on non-existent channel " +
                  channel);
        }
        fatalError(m);
    }

    /**
     * Acts only if the channel is not shutting down and reset(m_socketId) returns true. A reconnect
     * thread starts only when the manager is not shutting down and at least one active channel
     * remains.
     */
    protected void fatalError(IMgram m)
    {
	// unlike in ClientListener, we're not doing existence testing first,
	// in a synchronized block.  This might not work for replication.
        if (!m_channel.isShuttingDown() && m_channel.reset(m_socketId))
        {
            if (!m_rm.isShuttingDown())
            {
                m_rm.onDisconnect(m_channel);

                if (ReplicationChannel.getActiveChannelCount() > 0)
                {
                    m_channel.startConnectThread();
                }
            }
        }
    }

    /**
     * Only a live sender is interrupted.
     */
    protected void stopSender()
    {
        Sender sender = m_channel.getSender();
        if (sender != null && sender.isAlive())
        {
            sender.interrupt();
        }
    }
}
