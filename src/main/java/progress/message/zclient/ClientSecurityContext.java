package progress.message.zclient;

import java.security.Principal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.broker.AddrUtil;

/**
 * Who a client is: the user it connected as, its application id and, with
 * security, the principal of that user.
 */
public class ClientSecurityContext implements Cloneable
{
    private String m_uid;
    private String m_appid;
    private ProgressPrincipal m_principal = null;

    public ClientSecurityContext(String uid, String appid)
    {
        m_uid = uid;
        m_appid = appid;
    }

    /**
     * The context of the user uid's application appid, as a broker makes it
     * for a client registered from another broker; the broker's security
     * settings and cipher suites it is given are its own, not kept here.
     *
     * @param principal the user's principal, or null
     */
    public ClientSecurityContext(Principal principal, String uid, String appid, long clientId, boolean security, boolean qopSecurity,
                                 String[] enabledCipherSuites, String[] excludedCipherSuites, int version)
    {
        this(uid, appid);
        if (principal instanceof ProgressPrincipal)
            m_principal = (ProgressPrincipal) principal;
    }

    public String getUid()
    {
        return m_uid;
    }

    public String getAppid()
    {
        return m_appid;
    }

    public void setUidAppid(String uid, String appid)
    {
        m_uid = uid;
        m_appid = appid;
    }

    /** The client id of its user and application id (AddrUtil.stringToClientId). */
    public long getClientId()
    {
        return AddrUtil.stringToClientId(m_uid, m_appid);
    }

    /**
     * The session key that message protection by a quality of protection
     * takes: none, as the connect of this wire agrees none.
     */
    public byte[] getSessionKey()
    {
        return null;
    }

    public ProgressPrincipal getPrincipal()
    {
        return m_principal;
    }

    public void setPrincipal(ProgressPrincipal principal)
    {
        m_principal = principal;
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the user and application id; the principal is not written. */
    public void writeToStream(DataOutput out) throws IOException
    {
        out.writeUTF(m_uid == null ? "" : m_uid);
        out.writeUTF(m_appid == null ? "" : m_appid);
    }

    public static ClientSecurityContext readFromStream(DataInput in) throws IOException
    {
        return new ClientSecurityContext(in.readUTF(), in.readUTF());
    }

    public String toString()
    {
        return m_uid + "/" + m_appid;
    }
}
