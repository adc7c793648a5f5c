package com.bradetec.ws.security.action;

import javax.xml.namespace.QName;

/**
 * A security token that a policy requires: its type, and the issuer and
 * subject its certificate is to have.
 */
public class SupportingToken
{
    private final QName m_tokenType;
    private final String m_tokenIssuer;
    private final String m_subjectName;
    private final String m_subjectNameMatchType;

    /**
     * @param tokenIssuer the issuer's distinguished name, or null for any
     * @param subjectName the common name of the subject, or null for any
     * @param subjectNameMatchType how it is matched (WSSPUtils.match)
     */
    public SupportingToken(QName tokenType, String tokenIssuer, String subjectName, String subjectNameMatchType)
    {
        m_tokenType = tokenType;
        m_tokenIssuer = tokenIssuer;
        m_subjectName = subjectName;
        m_subjectNameMatchType = subjectNameMatchType;
    }

    public QName getTokenType()
    {
        return m_tokenType;
    }

    public String getTokenIssuer()
    {
        return m_tokenIssuer;
    }

    public String getSubjectName()
    {
        return m_subjectName;
    }

    public String getSubjectNameMatchType()
    {
        return m_subjectNameMatchType;
    }
}
