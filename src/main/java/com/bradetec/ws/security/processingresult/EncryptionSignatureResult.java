package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.security.action.Signature;

import org.apache.axis.MessageContext;
import org.w3c.dom.Element;

/**
 * What the security processing of a message found of one of its
 * encryptions or signatures: its element, how it refers to its token, and
 * the status its validation reports to.
 */
public class EncryptionSignatureResult
{
    protected Element m_element;
    protected String m_tokenRefModel;
    protected ValidationStatus m_status;

    /** Whether it refers to its token as the policy's signature requires, if it requires a way. */
    protected boolean validateTokenReference(Signature sig, MessageContext mc)
    {
        String required = sig.getTokenReferenceModel();
        if (required == null || required.equals(m_tokenRefModel))
            return true;
        if (m_status != null)
            m_status.setError("token reference model not matched, expected " + required + ", found " + m_tokenRefModel);
        return false;
    }
}
