package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.Acceptor;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.client.EGeneralException;
import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.msg.MgramConverter;
import progress.message.util.DebugState;
import progress.message.util.Hex;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SecurityConfig;
import progress.message.zclient.Session;

// handler for convert-to-router requests from remote brokers
class ConvertToRouter
    extends DebugObject
    implements IMessageHandler
{

    // operation codes, read as the first byte of the request
    public static final byte BEGIN = 1;
    public static final byte DONE = 2;
    public static final byte CHALLENGE = 3;

    private RouterManager m_rtmgr = null;
    private AgentRegistrar m_reg = null;
    private static volatile ConvertToRouter s_instance = null;

    public static final String GR_CONVERT_SUBJECT = "$SYS.GR.CONVERT";

    ConvertToRouter(AgentRegistrar reg, RouterManager rtmgr)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ConvertToRouter" : null);
        m_rtmgr = rtmgr;
        m_reg = reg;

        s_instance = this;
    }

    public static ConvertToRouter getInstance()
    {
        return s_instance;
    }

    /**
     * This method returns the "reverse URL" of the current FT broker's peer.
     *
     * This method looks for the acceptor with the same name as the routing acceptor that appears in
     * the RCI for the remote node. If it exists, its external URL is used as the FT peer Reverse URL,
     * or its internal URL if no external URL is set.
     *
     * If not,
     *  - the primary acceptor's external URL is used.
     *  - If not, the DRU is used.
     *  - If not, the primary acceptor's internal URL is used.
     *
     * Returns null when the broker is not replicated or has no FT peer acceptors.
     */
    public String getFtPeerReverseUrl(String node)
    {
        //
        // Set the reverse URL for FT peer to be returned
        // Check for the acceptor assigned to the routing connection.
        // If there is one set, and if it has an external URL set, we
        // use it as the reverse URL for FT peer.
        //
        // In case it doesn't, we use the external URL of the primary
        // acceptor, then the DRU, then the internal URL of the primary acceptor.
        String backupReverseUrl = null;
        if (Config.REPLICATED)
        {
            Broker broker = Broker.getBroker();
            AcceptorHolder backupAccHolder = broker.getFTPeerAcceptorHolder();
            if (backupAccHolder == null)
            {
                return null;
            }

            RoutingConnectionInfo routeInfo = m_reg.getRoutingConfig().getRoutingConnection(node);
            if (routeInfo!= null)
            {
                String acceptorConfigID = routeInfo.getRoutingAcceptor();
                //
                // If not-null and not-empty, check for external URL
                // set in the corresponding acceptor.
                //
                if (acceptorConfigID != null && acceptorConfigID.trim().length() > 0)
                {
                    if (DEBUG)
                    {
                        debug("getFtPeerReverseUrl: " +
                            "checking RoutingConnectionInfo for " +
                            "Routing Acceptor property: " +
                            acceptorConfigID);
                    }

                    Acceptor acceptor = null;
                    // iterate through all protocols acceptor collections
                    // stop if we have found the matching acceptor
                    Enumeration entries = backupAccHolder.getAcceptors();
                    while (acceptor == null && entries.hasMoreElements())
                    {
                        Hashtable next = (Hashtable)entries.nextElement();
                        Enumeration acceptors = next.elements();
                        while (acceptors.hasMoreElements())
                        {
                            Acceptor nextacceptor = (Acceptor)acceptors.nextElement();
                            if (DEBUG)
                            {
                                debug("getFtPeerReverseUrl: " +
                                    "checking acceptor " + nextacceptor.getAcceptorName() +
                                    " external url = " + nextacceptor.getExternalURL() +
                                    " internal url = " + nextacceptor.getURL());
                            }

                            String acceptorname = nextacceptor.getAcceptorName();
                            if (acceptorname.equals(acceptorConfigID))
                            {
                                acceptor = nextacceptor;
                                break;
                            }
                        }
                    }

                    if(acceptor != null)
                    {
                        String externalUrl = acceptor.getExternalURL();
                        if (externalUrl != null && externalUrl.trim().length() > 0)
                        {
                            backupReverseUrl = externalUrl;
                            if (DEBUG)
                            {
                                debug("getFtPeerReverseUrl: Using acceptor " +
                                    acceptorConfigID + "'s  external URL " +
                                    backupReverseUrl);
                            }

                        }
                        else
                        {
                            String internalUrl = acceptor.getURL();
                            if (internalUrl != null && internalUrl.trim().length() > 0)
                            {
                                backupReverseUrl = internalUrl;
                                if (DEBUG)
                                {
                                    debug("getFtPeerReverseUrl: Using acceptor " +
                                        acceptorConfigID + "'s  default URL " +
                                        backupReverseUrl);
                                }
                            }
                        }
                    }
                }
            }

            if (backupReverseUrl == null)
            {
                backupReverseUrl = backupAccHolder.getPrimaryAcceptor().getExternalURL();
                if (DEBUG)
                {
                   debug("getFtPeerReverseUrl: FT peer primary acceptor external URL " + backupReverseUrl);
                }
            }
            if (backupReverseUrl ==  null)
            {
                backupReverseUrl = backupAccHolder.getDefaultRoutingURL();
                if (DEBUG)
                {
                   debug("getFtPeerReverseUrl: FT peer DRU " + backupReverseUrl);
                }
            }
            if (backupReverseUrl == null)
            {
                backupReverseUrl = backupAccHolder.getPrimaryAcceptor().getURL();
                if (DEBUG)
                {
                   debug("getFtPeerReverseUrl: FT peer primary acceptor URL " + backupReverseUrl);
                }
            }
        }

        return backupReverseUrl;
    }

    public void handleMessage(Session session, Envelope envelope)
    {
        Message req = envelope.getMessage();
        Message reply = null;

        try
        {

        byte opcode = req.readByte();

        switch (opcode)
        {
        case BEGIN:
            if(envelope.isRequest())
            {
                //
                // remote node, remote broker, back URL, target node and CN
                //
                String node = req.readUTF();
                String broker = req.readUTF();
                String backUrl = req.readUTF();
                String targetNodeName = req.readUTF();
                String myCN = req.readUTF();

                if (DEBUG)
                    debug("BEGIN request - NODE:"+node+", BROKER:"+broker+", URL:"+backUrl+", MY_CN: "+myCN);

                // if this request does not target this node
                // send a reply that this node could not be contacted/does not exist
                if (!targetNodeName.equals(Config.ROUTING_NODE_NAME))
                {
                    reply = replyWithDetails(envelope, session);
                    break;
                }

                long rcid = 0;
                String user = null;
                try
                {
                    rcid = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
                }
                catch (Exception e)
                {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                    return;
                }

                try
                {
                    ClientSecurityContext secctx = m_reg.getClient(rcid).getConnection().getSecurityContextFromId(rcid);
                    user = secctx.getUid();

                    if(Config.ENABLE_SECURITY)
                    {
                        // in secure mode a rcp-node entry must exist to convert
                        if(!m_rtmgr.checkNodePermission(user, node))
                        {
                            reply = replyWithDetails(envelope, session);
                            break;
                        }
                    }
                    // if we are not in secure mode check to see if we
                    // have convert to router enabled
                    // if they are insecure and allow-dynamic-routing is false its
                    // not yet supported, send details
                    else if (!Config.ENABLE_SECURITY &&
                             !Config.ENABLE_ROUTING)
                    {
                        String warning = MessageFormat.format(
                                                             prAccessor.getString( "DRA_NOT_SUPPORTED2" ),
                                                            Config.PRODUCT_NAME,
                                                            node,
                                                            broker);

                        BrokerComponent.getComponentContext().logMessage(warning, 2);
                        reply = replyWithDetails(envelope, session);
                        break;
                    }

                }
                catch (EClientNotRegistered e)
                {
                    break;
                }

                IClientContext cc = null;
                try
                {
                    cc = m_reg.getClient(rcid);
                }
                catch (EClientNotRegistered ex)
                {
                    // client not found -- do not send reply
                    break;
                }

                AgentConnection con = cc.getConnection();

                // if the connection has gone away do not reply
                if (con == null) return;

                // mark the connection as belonging to the remote broker
                con.setRemoteBroker(rcid);

                try
                {
                    m_rtmgr.addConnectingBroker(rcid);
                }
                catch (EAlreadyConnecting ace)
                {
                    // if we already have an existing connect close this connection
                    // and return
                    con.close();
                    return;
                }

                //
                // Get FT peer URL for the remote broker
                //
                String remoteFtPeerUrl = null;

                if (cc.getClientSessionVer() >= MgramConverter.SESSION_VERSION)
                {
                    if (req.readBoolean())
                    {
                       remoteFtPeerUrl = req.readUTF();
                    }

                    if (DEBUG)
                    {
                       debug(node + "::" + broker +
                             " has FT peer URL "+remoteFtPeerUrl);
                    }
                }

                RemoteBroker remote = (RemoteBroker)m_rtmgr.getRemoteBroker(rcid);
                if(remote == null)
                {
                    remote = m_rtmgr.register(rcid, backUrl, remoteFtPeerUrl, node, broker, m_rtmgr.getUserIDForNode(node), m_rtmgr.getPasswordForNode(node));
                }

                if (DEBUG)
                    debug("Preparing "+remote+" to respond to ack exchange");

                long token = remote.brokerAckExchange(myCN);

                if (DEBUG) debug(remote.toString()+" ready for ack exchange");
                reply = new Message();
                reply.writeBoolean(true);
                reply.writeUTF(Config.ROUTING_NODE_NAME);
                reply.writeUTF(Config.BROKER_NAME);
                reply.writeUTF(m_rtmgr.getUserIDForNode(node, myCN));
                reply.writeLong(token);
                if (DEBUG) debug(Config.ROUTING_NODE_NAME+" "+Config.BROKER_NAME+" "+user);

                if (cc.getClientSessionVer() >= MgramConverter.SESSION_VERSION)
                {
                    //
                    // Set our FT peer reverse URL in the response message
                    //
                    String peerURL = getFtPeerReverseUrl(node);
                                 
                    if (DEBUG) debug(remote.toString()+" setting FT Peer ReverseURL as "+peerURL);
                    if (peerURL != null)
                    {
                        reply.writeBoolean(true);
                        reply.writeUTF(peerURL);
                    }
                    else
                    {
                        reply.writeBoolean(false);
                    }
                }

                session.reply(reply, envelope);
            }
            break;
        case DONE:
            throw new RuntimeException();
        case CHALLENGE:
            // the message holds, after the operation byte,
            // a long token and the length and bytes of an encrypted nonce
            if (DEBUG)
                debug("preparing RESPONSE to CHALLENGE from the remote");
            Message msg = new Message();
            try
            {
                long rcid = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
                RemoteBroker remote = (RemoteBroker)m_rtmgr.getRemoteBroker(rcid);
                // if we could not locate the remoteBroker using the rcid
                // send a failure response
                if (remote == null)
                    throw new Exception();
                long token = req.readLong();
                if (token != remote.getToken())
                {
                    if (DEBUG)
                        debug("Challenge: token mismatch; token in msg= "+token+"remoteBroker token= "+remote.getToken());
                    throw new Exception();
                }
                byte[] cipher = new byte[req.readInt()];  // should be 16 byte
                int len = req.read(cipher);
                if (DEBUG) debug("the length of encrypted challenge = " + len);

                byte[] resp = prepareResponse(cipher, m_rtmgr.getPasswordForNode(remote.getNodeName()));
                if (resp == null || resp.length == 0){
                    msg.writeBoolean(false);
		}
                else
                {
                    msg.writeBoolean(true);
                    msg.writeInt(resp.length); // write the length of the response.
                    msg.write(resp);
                }
            }
            catch (Exception ex)
            {
                msg.writeBoolean(false);
            }
            session.reply(msg, envelope);
            if (DEBUG) debug("Responded to the challenge");
            break;
        default:
            // if the operation is not one of the three forms, ignore
            break;
        }
        }
        catch (EGeneralException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    static private Message replyWithDetails(Envelope envelope, Session session)
        throws EGeneralException
    {
        Message reply = new Message();
        reply.writeBoolean(false);
        reply.writeInt(-6);
        session.reply(reply, envelope);
        return reply;
    }

    static final int PADDED_HASH_LENGTH = 20 + DES.computePad(20);
    /**
     * Prepares a response for an incoming challenge. The challenge is decrypted with a key
     * derived from the node password, the resulting nonce is hashed together with the known
     * secret, and the hash is encrypted with the same key.
     * Returns null when the challenge is not valid.
     */
    private byte[] prepareResponse(byte[] challenge, String pwd)
    {
        if (DEBUG)
            debug("encrypting the response using the node password");
        byte[] passiveNonce = new byte[16];
        // create the password key
        byte[] pwdKey = new byte[8];
        System.arraycopy(new ProgressPasswordUser("", pwd).getTestPattern(), 6, pwdKey, 0, 8);
        // ENCRYPTING AND DECRYPTING
        try
        {
            DES des = new DES();
            des.init(DES.DECRYPT, pwdKey);
            des.doFinal(challenge, 0, 16, passiveNonce, 0);
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
        if (DEBUG)
            debug("decrypted nonce is " + Hex.toString(passiveNonce));
        byte[] response = new byte[PADDED_HASH_LENGTH];
        // hash the nonce together with the known secret
        SHA sha = new SHA();
        sha.add(passiveNonce);
        sha.add(SecurityConfig.KNOWN_SECRET);
        byte[] hash = sha.digest();
        System.arraycopy(hash, 0, response, 0, hash.length);
        if (DEBUG)
            debug("SHA hash of the response is " + Hex.toString(response));

        byte[] payload = new byte[response.length];
        DES des = new DES();
        des.init(DES.ENCRYPT, pwdKey);
        des.doFinal(response, 0, response.length, payload, 0);
        if (DEBUG)
            debug("done preparing the reponse, length = " + payload.length);

        return payload;
    }
}
