package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;

/**
 * A change of the broker's security, as the SecurityBean makes it: applied
 * to the SecurityCache (callProcessMethod), then to the subject space
 * (updateSubjectSpace). Written, it is its type code, the start time of the
 * bean that made it and its virtual time, then what the subclass writes.
 */
public abstract class SecurityEvent
{
    private long m_starttime;
    private int m_vtime;

    // what the kinds of event change
    String m_subject;
    SubjectAclEntry m_aclEntry;
    ProgressGroup m_group;
    ProgressPasswordUser m_user;
    QOP m_qop;

    SecurityEvent(SecurityBean source, long starttime, int vtime)
    {
        m_starttime = starttime;
        m_vtime = vtime;
    }

    SecurityEvent()
    {
    }

    abstract void callProcessMethod(SecurityCache cache);

    public abstract void updateSubjectSpace(AgentSubjectSpace ss);

    abstract short getType();

    void serialize(ObjectOutput out) throws IOException
    {
        out.writeShort(getType());
        out.writeLong(m_starttime);
        out.writeInt(m_vtime);
    }

    /**
     * Reads what serialize wrote after the type code.
     */
    void unserialize(ObjectInput in, SecurityCache cache) throws IOException
    {
        m_starttime = in.readLong();
        m_vtime = in.readInt();
    }

    /**
     * Reads an event that serialize wrote, of the kind its type code names.
     *
     * @exception IOException if the type code is no event's
     */
    static SecurityEvent readEvent(ObjectInput in, SecurityCache cache) throws IOException
    {
        SecurityEvent evt;
        short type = in.readShort();
        switch (type)
        {
            case 2: evt = new DelQOPEvent(); break;
            case 3: evt = new NewAclEntryEvent(); break;
            case 5: evt = new DelAclEntryEvent(); break;
            case 6: evt = new NewUserEvent(); break;
            case 8: evt = new DelPrincipalEvent(); break;
            case 9: evt = new NewGroupEvent(); break;
            case 10: evt = new AddGroupMemberEvent(); break;
            case 12: evt = new DelRoutingUserAclEntryEvent(); break;
            case 13: evt = new NewRoutingUserAclEntryEvent(); break;
            default: throw new IOException(prAccessor.getString("UNKNOWN_EVENT_TYPE") + type);
        }
        evt.unserialize(in, cache);
        return evt;
    }
}
