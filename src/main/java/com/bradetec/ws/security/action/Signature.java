package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The signature that a policy requires of a message: its algorithms, how
 * it refers to its token, the tokens that are to sign (SupportingToken),
 * and the message parts that are to be signed.
 */
public class Signature
{
    private final String m_algCanonicalization;
    private final String m_algSignature;
    private final String m_tokenReferenceModel;
    private final List m_tokenList;
    private final QName[] m_parts;
    private final boolean m_sp2002;

    /**
     * Each may be null for any.
     *
     * @param sp2002 whether the policy is of WS-SecurityPolicy 2002, which
     *        requires each of the parts signed, present or not
     */
    public Signature(String algCanonicalization, String algSignature, String tokenReferenceModel, List tokenList, QName[] parts,
                     boolean sp2002)
    {
        m_algCanonicalization = algCanonicalization;
        m_algSignature = algSignature;
        m_tokenReferenceModel = tokenReferenceModel;
        m_tokenList = tokenList;
        m_parts = parts;
        m_sp2002 = sp2002;
    }

    public String getAlgCanonicalization()
    {
        return m_algCanonicalization;
    }

    public String getAlgSignature()
    {
        return m_algSignature;
    }

    public String getTokenReferenceModel()
    {
        return m_tokenReferenceModel;
    }

    public List getTokenList()
    {
        return m_tokenList;
    }

    public QName[] getPartsAsQNames()
    {
        return m_parts;
    }

    public boolean isSP2002()
    {
        return m_sp2002;
    }
}
