/*
 * Stand-in for the broker's own connect handshake: one plain exchange. The
 * client's connect request carries its application id, credentials, channel
 * and parent client; the broker answers with the client id or an error.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.IOException;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

public class BrokerConnectHandshaker
{
    private IMgram m_request;
    private String m_appId;
    private Credentials m_credentials;
    private long m_parentId;

    /**
     * The client's connect request.
     */
    public static IMgram buildRequest(int channel, long requestId, String appId, Credentials credentials, long parentId)
    {
        return MgramFactory.getMgramFactory().buildConnect(channel, requestId, appId,
            credentials == null ? null : credentials.getUsername(), credentials == null ? null : credentials.getPassword(), parentId);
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

    /** The broker's answer: the client id. */
    public IMgram buildReply(long clientId)
    {
        return MgramFactory.getMgramFactory().buildResult(m_request, clientId);
    }

    /** The broker's answer: why the connect failed. */
    public IMgram buildError(EGeneralException e)
    {
        return MgramFactory.getMgramFactory().buildError(m_request, e.getErrorId(), e.getMessage());
    }
}
