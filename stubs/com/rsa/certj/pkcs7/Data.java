/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): PKCS #7
 * content that is plain data.
 */
package com.rsa.certj.pkcs7;

public class Data extends ContentInfo
{
    private byte[] m_content = new byte[0];

    public void setContent(byte[] data, int offset, int length)
    {
        m_content = new byte[length];
        System.arraycopy(data, offset, m_content, 0, length);
    }
}
