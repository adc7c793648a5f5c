package progress.message.security.cert;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, such as "CN=broker,O=example".
 */
public class X500Name
{
    private X500Principal m_principal;

    /**
     * @exception IllegalArgumentException if dn is not a distinguished name
     */
    public X500Name(String dn)
    {
        m_principal = new X500Principal(dn);
    }

    /**
     * The name's DER encoding.
     */
    public byte[] getEncoded()
    {
        return m_principal.getEncoded();
    }

    public String toString()
    {
        return m_principal.getName();
    }
}
