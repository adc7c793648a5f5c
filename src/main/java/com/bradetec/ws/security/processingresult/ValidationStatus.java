package com.bradetec.ws.security.processingresult;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * What the validation of a message against its policy found: the latest
 * failure, and the message parts found as the policy requires.
 */
public class ValidationStatus
{
    private String m_error = null;
    private final Vector m_messageParts = new Vector();

    public void setError(String error)
    {
        m_error = error;
    }

    /** The latest failure, or null. */
    public String getError()
    {
        return m_error;
    }

    public void addMessagePart(QName part)
    {
        m_messageParts.add(part);
    }

    /** The parts (QName). */
    public Vector getMessageParts()
    {
        return m_messageParts;
    }
}
