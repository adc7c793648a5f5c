/*
 * Records removing a QOP setting from a subject. Replay goes to the cache's handler, and
 * updateSubjectSpace removes that QOP object from the subject and resets the cache. The QOP is
 * persisted whole through Java object serialization, so reading it needs no cache lookup.
 */
package progress.message.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import progress.message.broker.AgentSubjectSpace;
import progress.message.zclient.QOP;

/** 
 * The concrete class represents the event associated with QOP removal for given 
 * subject. 
 *
 */

public final class DelQOPEvent 
    extends SecurityEvent 
{
    // we create these events only 
    DelQOPEvent(SecurityBean source, 
		       long starttime, int vtime, 
		       String subject, 
		       QOP qop)
    {
	super(source, starttime, vtime);
	m_subject = subject; 
	m_qop = qop;
    }

    // we read these events from disk
    DelQOPEvent()
    {
    }
    

    void callProcessMethod(SecurityCache cache) 
    {
	cache.processDelQOPEvent(this); 
    }


    public void updateSubjectSpace(AgentSubjectSpace ss)
    {
	ss.removeSubjectObject(m_subject, m_qop);
	ss.resetCache();
    }


    short getType()
    {
	return 2;
    }
    
      
    void serialize(ObjectOutput out)
         throws IOException
    {
	super.serialize(out); 
	
	out.writeUTF(m_subject);
	// writeObject throws NotSerializableException if the runtime QOP object does not implement
	// Serializable.
	out.writeObject(m_qop);
    }	


    void unserialize(ObjectInput in, SecurityCache cch)
         throws IOException
    {
	try
	{
	    super.unserialize(in, cch); 
	    
	    m_subject = in.readUTF();
	    m_qop = (QOP)in.readObject();
	}
	catch(ClassNotFoundException e)
	{
	    // A missing QOP class on read becomes an Error, which escapes callers that catch only
	    // IOException.
	    throw new NoClassDefFoundError(e.toString());
	}
    }
}
