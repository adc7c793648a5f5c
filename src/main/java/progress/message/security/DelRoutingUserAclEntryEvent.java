/*
 * Records the deletion of a routing-user ACL entry keyed by node name, which is kept in m_subject.
 * updateSubjectSpace does nothing, so the change takes effect only through the cache's handler.
 * Persistence writes the node name and the principal name. Reading looks up the node's cached
 * entries and reuses the one whose principal name matches; if none matches, it builds a new entry.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/**
 * The concrete class represents the event associated with deleting an
 * ACL entry for a RoutingUserPolicy.
 *
 */

public final class DelRoutingUserAclEntryEvent  extends SecurityEvent
{
    // ACL entry
    private RoutingUserAclEntry m_acl = null;
    // we create these events only

    DelRoutingUserAclEntryEvent(SecurityBean source, 
                                long starttime, int vtime, 
                                String nodeName,
                                RoutingUserAclEntry ruae )
    {
        super(source, starttime, vtime);
        m_subject = nodeName;
        m_acl = ruae;
    }
    
     // we read these events from disk
    DelRoutingUserAclEntryEvent()
    {
    }
    
    
    void callProcessMethod(SecurityCache cache) 
    {
        cache.processDelRoutingUserAclEntryEvent(this);
    }
    
    
    /**
     * Routing-user entries cause no subject-space change.
     */
    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
    }
    

    short getType()
    {
        return 12;
    }
    
    /**
     * return ACL entry 
     * @return RoutingUserAclEntry 
     */
    public RoutingUserAclEntry getAcl()
    {
        return m_acl;
    }
      
    void serialize(ObjectOutput out)
         throws IOException
    {
        super.serialize(out); 
	out.writeUTF(m_subject);
        // The permission flag is not written, unlike in the add event; on read it comes from the
        // matching cached entry.
        out.writeUTF(m_acl.getPrincipal().getName());
    }	
    
    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch);
	m_subject = in.readUTF();
	String pname = in.readUTF();
	ProgressPrincipal p = null;
	// A name the cache does not know is rebuilt as a new ProgressGroup.
	if( (p = cch.getPrincipal(pname)) == null)
        {
	    p = new ProgressGroup(pname); 	
        }
	
	// we find original one to fill out existing permissions
	Vector acls = cch.getRoutingUserACLs(m_subject);
        int len = acls.size();
        RoutingUserAclEntry ruae = null;
        boolean match = false;
        int i=0;
        
        // Linear scan that compares names without regard to case, and the first match wins; for
        // example, a cached "NodeUser" matches a read "nodeuser".
        for(i=0; i < len; i++)
        {
            ruae = (RoutingUserAclEntry) acls.elementAt(i);
            if(ruae.getPrincipal().getName().equalsIgnoreCase(p.getName()))
            {
                match = true;
                break;
            }
        }
        
        // With no match, or an empty list, a new entry for the principal and node name is built.
        if(match && ruae != null)
            m_acl = ruae;
        else
            m_acl = new RoutingUserAclEntry(p, m_subject);
    }
}
