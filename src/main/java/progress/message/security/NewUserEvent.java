package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressPasswordUser;

/** 
 * The concrete class represents the event associated with adding a user to 
 * the Security Service. 
 *
 */

public final class NewUserEvent 
    extends SecurityEvent 
{
    // we create these events only 
    NewUserEvent(SecurityBean source, long starttime, int vtime, ProgressPasswordUser user, SecurityEvent[] subevts)
    {
	super(source,starttime, vtime);
	m_user = user;

	m_subevts = subevts;	
    }

    // we read these events from disk
    NewUserEvent()
    {
    }	

    private SecurityEvent[] m_subevts; 

    public SecurityEvent[] getSubevents()
    {
	return m_subevts;
    }



    void callProcessMethod(SecurityCache cache) 
    {
	cache.processNewUserEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	// All subject space changes come from the bundled sub-events, applied in order.
	for(int i = 0; i < m_subevts.length; ++i)
	    m_subevts[i].updateSubjectSpace(ss);
    }


    short getType()
    {
	return 6;
    }
    

    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	out.writeUTF(m_user.getName());

	byte[] pass = m_user.getTestPattern();

	// Length-prefixed so the reader can size its buffer: a 20-byte pattern is written as the int
	// 20, then 20 bytes.
	out.writeInt(pass.length);
	out.write(pass);
	// Flag byte 0 means no routing node name; 1 is followed by the name. On read, any nonzero flag
	// means present.
	if (m_user.getRoutingNodeName() == null)
	    out.writeByte(0);
	else {
	    out.writeByte(1);
	    out.writeUTF(m_user.getRoutingNodeName());
	}

	// Count, then each sub-event in the form SecurityEvent.readEvent reads back.
	out.writeInt(m_subevts.length);
	for(int i = 0; i < m_subevts.length; ++i)
	    m_subevts[i].serialize(out);

    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch); 

	String username = in.readUTF();

	// A corrupt negative length throws NegativeArraySizeException before anything is read.
	byte[] pass = new byte[in.readInt()];
	in.readFully(pass);

	String routingNodeName = null;
	// has the user a routing node name?
	if (in.readByte() == 0)	routingNodeName = null;
	else routingNodeName = in.readUTF();

	// create our user instance
	m_user = new ProgressPasswordUser(username, pass);
	m_user.setRoutingNodeName(routingNodeName);

	// sub-events refer to the newly created user instead of the cached principal
	m_subevts = new SecurityEvent[in.readInt()];
	for(int i = 0; i < m_subevts.length; ++i)
	{
	    m_subevts[i] = SecurityEvent.readEvent(in, cch);
	    // ACL-entry sub-events get a copy bound to m_user, and group-membership sub-events take
	    // m_user itself. Other kinds keep what they read.
	    if(m_subevts[i] instanceof NewAclEntryEvent)
		m_subevts[i].m_aclEntry = m_subevts[i].m_aclEntry.copyForPrincipal(m_user);
	    else if(m_subevts[i] instanceof AddGroupMemberEvent)
		m_subevts[i].m_user = m_user;
	}
    }
}
