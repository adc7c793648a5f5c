/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): PKCS #7 data
 * that cannot be read.
 */
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends Exception
{
    public PKCS7Exception(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
