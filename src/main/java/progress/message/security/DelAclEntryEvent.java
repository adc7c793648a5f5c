/*
 * Records the removal of permissions for one principal from a subject's ACL and writes it to disk
 * as the subject plus the principal name. Processing hands the event to the cache's delete
 * handler. updateSubjectSpace then either drops the subject's entry or stores it again, and in
 * both cases resets the subject-space cache. Only names are persisted, so unserialize needs the
 * cache to already hold the principal and the subject's ACL entries to recover the permission
 * bits.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Vector;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;

/** 
 * The concrete class represents the event associated with deleting a permission
 * assigned to a subject from an ACL. 
 *
 */

public final class DelAclEntryEvent 
    extends SecurityEvent 
{
    // we create these events only 
    DelAclEntryEvent(SecurityBean source, 
		       long starttime, int vtime, 
		       String subject, 
		       SubjectAclEntry old, SubjectAclEntry del)
    {
	super(source, starttime, vtime);
	m_subject = subject; 
	m_aclEntry = old;
	// m_aclEntry is the entry that updateSubjectSpace stores again or removes; m_delEntry only
	// decides which of those two happens.
	m_delEntry = del;
    }

    // we read these events from disk
    DelAclEntryEvent()
    {
    }

    // brings Subject Space updater in order
    private SubjectAclEntry m_delEntry;
    
    public SubjectAclEntry getDelEntry()
    {
	return m_delEntry;
    }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processDelAclEntryEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	try
	{
	    // A null m_delEntry or an entry with nothing left removes the subject's entry. Events read
	    // back from disk always take the remove branch, because unserialize never sets m_delEntry.
	    if(m_delEntry == null || m_aclEntry.isEmpty())
		ss.removeSubjectObject(m_subject, m_aclEntry);
	    else
		ss.put(m_subject, m_aclEntry);
	}
	catch(EInvalidSubjectSyntax e)
	{
	    // A bad subject is logged as a warning, with the subject as the only format argument, and
	    // the method carries on.
	    String format = prAccessor.getString("STR142");
	    Object args[] = {m_subject};
	    SessionConfig.logMessage(MessageFormat.format(format, args),
						SessionConfig.getLevelWarning());
	} 
	// Runs on both the normal path and the warning path.
	ss.resetCache();
    }


    short getType()
    {
	return 5;
    }
    
      
    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	
	out.writeUTF(m_subject);
	// Only the principal's name is written and its permission bits are not; unserialize recovers
	// them from the cache.
	out.writeUTF(m_aclEntry.getPrincipal().getName());
    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch); 

	m_subject = in.readUTF();
	String pname = in.readUTF();
	ProgressPrincipal p = null;
	// A principal missing from the cache is rebuilt as a new ProgressGroup of that name.
	if( (p = cch.getPrincipal(pname)) == null)
	{
	    p = new ProgressGroup(pname); 	
	}

	m_aclEntry = new SubjectAclEntry(p);
	
	// we find original one to fill out existing permissions
	Vector acls = cch.getAclEntries(m_subject);	
	// Vector.contains and indexOf use equals. On a match, the cached entry, with its permissions,
	// replaces the freshly built one; otherwise the fresh entry is kept.
	if(acls.contains(m_aclEntry))
	    m_aclEntry = (SubjectAclEntry)acls.elementAt(acls.indexOf(m_aclEntry));
    }
}
