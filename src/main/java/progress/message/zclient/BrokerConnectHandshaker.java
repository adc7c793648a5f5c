/*
 * Stand-in for the broker's own connect handshake: one plain exchange. The
 * client's connect request carries its application id, credentials, channel,
 * parent client, whether it may connect to a broker that is not active, its
 * load balancing and the URL it connected to; the broker answers with the
 * client id and its versions, or an error, or the URL of another broker to
 * connect to instead (a client id of -1 and the URL).
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;

public class BrokerConnectHandshaker
{
    /** The load balancing of a connect: none, asked for, or redirected here by another broker. */
    public static final long LOAD_BALANCING_OFF = 0;
    public static final long LOAD_BALANCING_ON = 1;
    public static final long LOAD_BALANCING_REDIRECTED = 2;

    private IMgram m_request;
    private String m_appId;
    private Credentials m_credentials;
    private long m_parentId;
    private boolean m_standbyBrokerConnectAllowed;
    private long m_loadBalancing;
    private String m_url;

    /**
     * The client's connect request.
     */
    public static IMgram buildRequest(int channel, long requestId, String appId, Credentials credentials, long parentId,
                                      boolean standbyBrokerConnectAllowed, long loadBalancing, String url)
    {
        return MgramFactory.getMgramFactory().buildConnect(channel, requestId, appId,
            credentials == null ? null : credentials.getUsername(), credentials == null ? null : credentials.getPassword(), parentId,
            standbyBrokerConnectAllowed, loadBalancing, url);
    }

    /**
     * Takes the connect request the broker read.
     *
     * @exception EUnexpectedMgram if m is no connect request
     */
    public void setRequest(IMgram m) throws EUnexpectedMgram, EMgramFormatError
    {
        if (m.getType() != IMgram.CONNECT)
            throw new EUnexpectedMgram(m);
        DataInput in = m.getPayloadInputStreamHandle();
        try
        {
            m_appId = in.readUTF();
            m_credentials = new Credentials(in.readUTF(), in.readUTF());
            m_parentId = in.readLong();
            m_standbyBrokerConnectAllowed = in.readBoolean();
            m_loadBalancing = in.readLong();
            m_url = in.readUTF();
        }
        catch (IOException e)
        {
            throw new EMgramFormatError("Bad connect request: " + e);
        }
        m_request = m;
    }

    public String getAppId()
    {
        return m_appId;
    }

    /** The user and password; an empty user is none. */
    public Credentials getCredentials()
    {
        return m_credentials;
    }

    public int getChannel()
    {
        return m_request.getChannel();
    }

    /** The client the connecting one is a child of, or -1. */
    public long getParentId()
    {
        return m_parentId;
    }

    /** Whether the client may connect to a broker that is not active. */
    public boolean isStandbyBrokerConnectAllowed()
    {
        return m_standbyBrokerConnectAllowed;
    }

    /** The client's load balancing: LOAD_BALANCING_OFF, _ON or _REDIRECTED. */
    public long getLoadBalancing()
    {
        return m_loadBalancing;
    }

    /** The URL the client connected to; empty over an in-process pipe. */
    public String getURL()
    {
        return m_url;
    }

    /** The broker's answer: the client is to connect to url instead. */
    public IMgram buildRedirect(String url)
    {
        IMgram reply = MgramFactory.getMgramFactory().buildResult(m_request, -1);
        try
        {
            reply.getPayloadOutputStreamHandle().writeUTF(url);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    /**
     * The broker's answer: the client id, the broker's session version and
     * its product version (major, minor and point).
     */
    public IMgram buildReply(long clientId)
    {
        IMgram reply = MgramFactory.getMgramFactory().buildResult(m_request, clientId);
        DataOutput out = reply.getPayloadOutputStreamHandle();
        try
        {
            out.writeByte(MgramConverter.SESSION_VERSION);
            out.writeShort(Version.getMajorVersion());
            out.writeShort(Version.getMinorVersion());
            out.writeShort(Version.getPointVersion());
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    /** The broker's answer: why the connect failed. */
    public IMgram buildError(EGeneralException e)
    {
        return MgramFactory.getMgramFactory().buildError(m_request, e.getErrorId(), e.getMessage());
    }
}
