/*
 * Stand-in for RSA's Cert-J toolkit (outside code, proprietary): the content
 * of a PKCS #7 message, made by its type.
 */
package com.rsa.certj.pkcs7;

public abstract class ContentInfo
{
    public static final int DATA = 1;
    public static final int SIGNED_DATA = 2;

    /**
     * An empty content of the type: DATA or SIGNED_DATA.
     *
     * @param certJ the toolkit's context; none here
     * @param database the toolkit's certificate database; none here
     */
    public static ContentInfo getInstance(int type, Object certJ, Object database) throws PKCS7Exception
    {
        switch (type)
        {
            case DATA:
                return new Data();
            case SIGNED_DATA:
                return new SignedData();
            default:
                throw new PKCS7Exception("Unsupported content type " + type, null);
        }
    }
}
