package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/** 
 * The concrete class represents the event associated with creating a new group. 
 *
 */

public final class NewGroupEvent 
    extends SecurityEvent 
{
    // we create these events only 
    NewGroupEvent(SecurityBean source, long starttime, int vtime, ProgressGroup group)
    {
	super(source, starttime, vtime);
	m_group = group; 
    }

    // we read these events from disk
    NewGroupEvent()
    {
    }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processNewGroupEvent(this); 
    }


    /**
     * A new group changes no subject entry, so nothing is updated and the cache is not reset.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
    }


    short getType()
    {
	return 9;
    }
    

    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	
	out.writeUTF(m_group.getName());
    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch); 

	// we must substitute the principal object with its copy from cache
	String groupname = in.readUTF();
	ProgressPrincipal p = null;
	// Reuse the cache's own group object. An unknown name, or one bound to a non-group principal,
	// yields a fresh group.
	if( (p=cch.getPrincipal(groupname)) instanceof ProgressGroup)
	    m_group = (ProgressGroup)p;
	else
	    m_group = new ProgressGroup(groupname);
    }
}
