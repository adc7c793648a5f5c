/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): PKCS #7
 * signed data, of which the JDK's certificate factory reads the
 * certificates.
 */
package com.rsa.certj.pkcs7;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.Vector;

import com.rsa.certj.cert.X509Certificate;

public class SignedData extends ContentInfo
{
    private ContentInfo m_content;
    private byte[] m_encoded;
    private final Vector m_certificates = new Vector();

    public void setContentInfo(ContentInfo content)
    {
        m_content = content;
    }

    /** Takes the DER encoding of a signed data message to read. */
    public void readInit(byte[] data, int offset, int length)
    {
        m_encoded = new byte[length];
        System.arraycopy(data, offset, m_encoded, 0, length);
    }

    /**
     * Reads the message readInit took.
     *
     * @exception PKCS7Exception if it is no PKCS #7 signed data
     */
    public void readFinal() throws PKCS7Exception
    {
        try
        {
            for (Object cert : CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream(m_encoded), "PKCS7").getCertificates())
                m_certificates.add(new X509Certificate((java.security.cert.X509Certificate) cert));
        }
        catch (Exception e)
        {
            throw new PKCS7Exception(e.getMessage(), e);
        }
    }

    /** The certificates the message carries, as X509Certificates. */
    public Vector getCertificates()
    {
        return m_certificates;
    }
}
