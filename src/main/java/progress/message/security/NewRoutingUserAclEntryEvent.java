/*
 * Records adding a routing-user ACL entry for a node. updateSubjectSpace does nothing, so the
 * event acts only through the cache's handler. It is serialized as the node name, the principal
 * name and one boolean permission. Reading builds a fresh entry from these and looks up only the
 * principal in the cache, not any existing routing-user ACLs.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/**
 * The concrete class represents the event associated with adding an
 * ACL entry for a RoutingUserPolicy.
 * 
 */
public final class NewRoutingUserAclEntryEvent  extends SecurityEvent
{
    // ACL entry
    private RoutingUserAclEntry m_acl = null;
    
    // we create these events only
    NewRoutingUserAclEntryEvent(SecurityBean source, long starttime,
                                int vtime, String nodeName, RoutingUserAclEntry ruae )
    {
        super(source, starttime, vtime);
        m_subject = nodeName;
        m_acl = ruae;
    }
    
    // we read these events from disk
    NewRoutingUserAclEntryEvent()
    {
        
    }
    
    void callProcessMethod(SecurityCache cache) 
    {
        cache.processNewRoutingUserAclEntryEvent(this);
    }
    
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
    }
    
    short getType()
    {
        return 13;
    }
    
    /**
     * return ACL entry 
     * @return RoutingUserAclEntry 
     */
    public RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }
    
    void serialize(ObjectOutput out) throws IOException
    {
        super.serialize(out); 
	out.writeUTF(m_subject);
        out.writeUTF(m_acl.getPrincipal().getName());
	// The boolean permission is written last, after both names, matching the read order in
	// unserialize.
	out.writeBoolean(m_acl.getPermission());
    }	
    
    void unserialize(ObjectInput in, SecurityCache cch) throws IOException
    {
	super.unserialize(in, cch); 
	m_subject = in.readUTF();
	String pname = in.readUTF();
	ProgressPrincipal p = null;
	// A name missing from the cache is rebuilt as a ProgressGroup, whatever kind of principal it
	// was when written.
	if( (p = cch.getPrincipal(pname)) == null)
        {
	    p = new ProgressGroup(pname); 	
        }
	
	// The entry is built from the principal and node name, then its permission is set from the
	// stream.
	m_acl = new RoutingUserAclEntry(p, m_subject); 
	m_acl.setPermission(in.readBoolean());
	
    }
}
