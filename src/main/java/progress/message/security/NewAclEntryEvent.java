/*
 * Records adding a subject ACL entry. Replay goes to the cache's handler. updateSubjectSpace puts
 * the entry under the subject, logs a warning on bad subject syntax, and resets the cache. Unlike
 * the delete event, it writes both permission bytes, so reading rebuilds the entry without the
 * cache's ACL lists and uses the cache only to look up the principal.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;

import progress.message.broker.AgentSubjectSpace;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;

/** 
 * The concrete class represents the event associated with adding a 
 * permission for a given subject into an ACL. 
 *
 */

public final class NewAclEntryEvent 
    extends SecurityEvent 
{
    // we create these events only 
    NewAclEntryEvent(SecurityBean source, 
		       long starttime, int vtime, 
		       String subject, SubjectAclEntry sae)
    {
	super(source, starttime, vtime);
	m_subject = subject; 
	m_aclEntry = sae;
    }

    // we read these events from disk
    NewAclEntryEvent()
    {
    }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processNewAclEntryEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	try
	{
	    // Stores the entry under the subject.
	    ss.put(m_subject, m_aclEntry);
	}
	catch(EInvalidSubjectSyntax e)
	{
	    // An invalid subject is only logged and not rethrown, so the cache reset below still runs.
	    String format = prAccessor.getString("STR089");
	    Object args[] = {m_subject};
	    SessionConfig.logMessage(MessageFormat.format(format, args),
						SessionConfig.getLevelWarning());
	} 
	ss.resetCache();
    }


    short getType()
    {
	return 3;
    }
    
      
    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	
	out.writeUTF(m_subject);
	out.writeUTF(m_aclEntry.getPrincipal().getName());

	// Writes the positive set, then the negative set, one byte each; unserialize reads them back
	// in this order.
	out.writeByte(m_aclEntry.getPosPermissions());
	out.writeByte(m_aclEntry.getNegPermissions());
    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	super.unserialize(in, cch); 

	m_subject = in.readUTF();
	String pname = in.readUTF();
	ProgressPrincipal p = null;
	// An unknown principal name yields a new ProgressGroup.
	if( (p = cch.getPrincipal(pname)) == null)
	{
	    p = new ProgressGroup(pname); 	
	}

	m_aclEntry = new SubjectAclEntry(p);
	// Java evaluates arguments left to right, so the first byte read, the one written from
	// getPosPermissions, is passed first.
	m_aclEntry.setPermissions(in.readByte(), in.readByte());
    }
}
