package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/** 
 * The concrete class represents the event associated with adding a user to a group. 
 *
 */

public final class AddGroupMemberEvent 
    extends SecurityEvent 
{
    // we create these events only 
    AddGroupMemberEvent(SecurityBean source, 
		       long starttime, int vtime, 
		       ProgressGroup group, 
		       ProgressPasswordUser user)
    {
	super(source, starttime, vtime);
	m_group = group; 
	m_user = user;
    }

    // we read these events from disk
    AddGroupMemberEvent()
    {
    }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processAddGroupMemberEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	ss.resetCache();
    }


    short getType()
    {
	return 10;
    }
    

    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	
	// Only names are persisted. The write order, group then user, must match the read order in
	// unserialize.
	out.writeUTF(m_group.getName());
	out.writeUTF(m_user.getName());
    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch); 

	// we must substitute the principal object with its copy from cache
	String groupname = in.readUTF();
	ProgressPrincipal p = null;
	// Reuse the cache's own group object. An unknown name, or one bound to a non-group principal,
	// yields a fresh group with that name.
	if( (p=cch.getPrincipal(groupname)) instanceof ProgressGroup)
	    m_group = (ProgressGroup)p;
	else
	    m_group = new ProgressGroup(groupname);

	String username = in.readUTF();
	// Likewise for the user; without a cached password user, one is built from the name alone.
	if( (p=cch.getPrincipal(username)) instanceof ProgressPasswordUser)
	    m_user = (ProgressPasswordUser)p;
	else
	    m_user = new ProgressPasswordUser(username, "");
    }
}
