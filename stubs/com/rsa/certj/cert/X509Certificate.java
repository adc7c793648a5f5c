/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): an X.509
 * certificate, read by the JDK's certificate factory.
 */
package com.rsa.certj.cert;

import java.security.cert.CertificateException;
import java.util.Date;

public class X509Certificate
{
    private final java.security.cert.X509Certificate m_cert;

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        m_cert = cert;
    }

    public X500Name getSubjectName()
    {
        return new X500Name(m_cert.getSubjectX500Principal());
    }

    public X500Name getIssuerName()
    {
        return new X500Name(m_cert.getIssuerX500Principal());
    }

    /** 1, 2 or 3. */
    public int getVersion()
    {
        return m_cert.getVersion();
    }

    /** The serial number, big-endian two's complement. */
    public byte[] getSerialNumber()
    {
        return m_cert.getSerialNumber().toByteArray();
    }

    public Date getStartDate()
    {
        return m_cert.getNotBefore();
    }

    public Date getEndDate()
    {
        return m_cert.getNotAfter();
    }

    /** The length of the DER encoding of the signed part. */
    public int getInnerDERLen() throws CertificateException
    {
        return m_cert.getTBSCertificate().length;
    }

    /** Copies the DER encoding of the signed part into out at offset. */
    public void getInnerDER(byte[] out, int offset) throws CertificateException
    {
        byte[] der = m_cert.getTBSCertificate();
        System.arraycopy(der, 0, out, offset, der.length);
    }

    public byte[] getSignature()
    {
        return m_cert.getSignature();
    }

    /**
     * @exception CertificateException if the certificate is not valid at date
     */
    public void checkValidityDate(Date date) throws CertificateException
    {
        m_cert.checkValidity(date);
    }

    public String toString()
    {
        return m_cert.toString();
    }
}
