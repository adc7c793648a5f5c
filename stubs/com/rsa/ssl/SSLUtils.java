/*
 * Stand-in for RSA's SSL-J toolkit (outside code, proprietary): reads a
 * certificate with the JDK's certificate factory.
 */
package com.rsa.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import com.rsa.certj.cert.X509Certificate;

public final class SSLUtils
{
    private SSLUtils()
    {
    }

    /**
     * The one certificate in file, PEM or DER.
     *
     * @exception CertificateException if file holds no single certificate
     */
    public static X509Certificate loadCertificate(String file) throws IOException, CertificateException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        finally
        {
            in.close();
        }
    }
}
