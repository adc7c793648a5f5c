/*
 * Holds the qualified names of two WS-SecurityPolicy assertions, X509Token and TransportBinding,
 * both in SP_NS, so policy code compares element names against shared constants.
 */
package com.bradetec.ws.security.policy;

import javax.xml.namespace.QName;

/**
 * The names of WS-SecurityPolicy's assertions.
 */
public final class WSSPConstants
{
    /** The namespace of WS-SecurityPolicy. */
    public static final String SP_NS = "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy";

    public static final QName QN_TOKENTYPE_X509V3 = new QName(SP_NS, "X509Token");
    public static final QName QN_TRANSPORT_BINDING = new QName(SP_NS, "TransportBinding");

    private WSSPConstants()
    {
    }
}
