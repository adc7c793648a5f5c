/*
 * Stand-in for the outside authentication service's interface (outside
 * code): the credentials of a WS-Security username token, as the bytes that
 * an authentication SPI takes in place of a password.
 */
package com.bradetec.security.pass.broker;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UsernameToken
{
    private final String m_user;
    private final String m_password;
    private final boolean m_digest;
    private final String m_nonce;
    private final String m_created;

    /**
     * @param digest whether password is the token's password digest
     * @param nonce the token's nonce, or null
     * @param created its creation time, or null
     */
    public UsernameToken(String user, String password, boolean digest, String nonce, String created)
    {
        m_user = user;
        m_password = password;
        m_digest = digest;
        m_nonce = nonce;
        m_created = created;
    }

    /** The user, password, digest flag, nonce and creation time, each written as DataOutput writes it ("" for none). */
    public byte[] toByteArray() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(m_user);
        out.writeUTF(m_password == null ? "" : m_password);
        out.writeBoolean(m_digest);
        out.writeUTF(m_nonce == null ? "" : m_nonce);
        out.writeUTF(m_created == null ? "" : m_created);
        return bytes.toByteArray();
    }
}
