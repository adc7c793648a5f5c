package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.model.AlgorithmSuite;

/**
 * A policy's transport binding: its transport token and algorithm suite.
 */
public class TransportBindingAction
{
    private final QName m_tokenType;
    private final TransportToken m_transportToken;
    private final AlgorithmSuite m_algorithmSuite;

    /**
     * @param tokenType the assertion it was made of
     *        (WSSPConstants.QN_TRANSPORT_BINDING)
     */
    public TransportBindingAction(QName tokenType, TransportToken transportToken, AlgorithmSuite algorithmSuite)
    {
        m_tokenType = tokenType;
        m_transportToken = transportToken;
        m_algorithmSuite = algorithmSuite;
    }

    public QName getTokenType()
    {
        return m_tokenType;
    }

    public TransportToken getTransportToken()
    {
        return m_transportToken;
    }

    /** The HttpsToken of its transport token, or null. */
    public HttpsToken getHttpsTokenToken()
    {
        return m_transportToken == null ? null : m_transportToken.getHttpsToken();
    }

    public AlgorithmSuite getAlgorithmSuite()
    {
        return m_algorithmSuite;
    }
}
