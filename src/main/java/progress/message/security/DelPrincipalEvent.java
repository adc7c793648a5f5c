/*
 * Records the deletion of a user or group together with the subjects whose ACLs named it. Replay
 * goes to the cache's delete handler, and updateSubjectSpace strips that principal's entry from
 * each listed subject. Only the principal's name is persisted. On reading, the subject list is
 * rebuilt from the cached principal's ACL subjects.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;

/** 
 * The concrete class represents the event associated with deleting a principal
 * from the Security Service (user/group). 
 *
 */
public class DelPrincipalEvent 
    extends SecurityEvent 
{

    // we create these events only 
    DelPrincipalEvent(SecurityBean source, long starttime, int vtime, ProgressPrincipal prin, Vector deletedAclSubjects)
    {
 	super(source, starttime, vtime);
	m_principal = prin;
	// Kept as given; updateSubjectSpace casts each element to a String subject name.
	m_deletedAclSubjects = deletedAclSubjects;
    }


    // we read these events from disk
    DelPrincipalEvent()
    {
    }


    private ProgressPrincipal m_principal;
    private Vector m_deletedAclSubjects;
	

    public Vector getDeletedAclSubjects(){ return m_deletedAclSubjects;}
    public ProgressPrincipal getPrincipal() { return m_principal; }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processDelPrincipalEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	// One entry built from the principal is passed as the removal key for every listed subject.
	SubjectAclEntry sae = new SubjectAclEntry(m_principal); 
	// With an empty subject list, the loop body never runs and only the cache reset happens.
	for(int i = m_deletedAclSubjects.size()-1; i >= 0; --i)
	    ss.removeSubjectObject((String)m_deletedAclSubjects.elementAt(i), sae);
	ss.resetCache();
    }


    short getType()
    {
	return 8;
    }


    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out);
	out.writeUTF(m_principal.getName());
    }	


    void unserialize(ObjectInput in, SecurityCache cache)
         throws IOException
    {
 	super.unserialize(in, cache);
	String pname = in.readUTF(); 
 	if( (m_principal = cache.getPrincipal(pname)) == null) 
 	    m_principal = new ProgressGroup(pname); 
	// Vector.clone makes a shallow copy, so later changes to the principal's own subject list
	// leave this event's list unchanged.
	m_deletedAclSubjects = (Vector)m_principal.getAclSubjects().clone();
   } 
}
