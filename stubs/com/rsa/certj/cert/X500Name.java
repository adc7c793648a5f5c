/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): the name of
 * a certificate's subject or issuer, over the JDK's X500Principal.
 */
package com.rsa.certj.cert;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

public class X500Name
{
    private final X500Principal m_name;

    public X500Name(X500Principal name)
    {
        m_name = name;
    }

    /**
     * The attribute at index in the order of the name's string form, the
     * most specific first.
     */
    public Attribute getAttribute(int index) throws InvalidNameException
    {
        LdapName name = new LdapName(m_name.getName());
        return new Attribute(name.getRdn(name.size() - 1 - index).getValue().toString());
    }

    /** The name in the form of RFC 2253. */
    public String toString()
    {
        return m_name.getName();
    }

    /**
     * One attribute of a name.
     */
    public static class Attribute
    {
        private final String m_value;

        Attribute(String value)
        {
            m_value = value;
        }

        public String getStringAttribute()
        {
            return m_value;
        }
    }
}
