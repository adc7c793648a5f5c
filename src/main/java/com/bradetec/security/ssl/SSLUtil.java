package com.bradetec.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The TLS settings of an acceptor or of this JVM, and the files they name.
 */
public final class SSLUtil
{
    private SSLUtil()
    {
    }

    /**
     * The setting key of props, or of this JVM's system properties if props
     * is null; def if it is not set.
     */
    public static String getProperty(Properties props, String key, String def)
    {
        return props == null ? System.getProperty(key, def) : props.getProperty(key, def);
    }

    /**
     * The setting key as a boolean ("true", ignoring case, or not); def if it
     * is not set.
     */
    public static Boolean getBooleanProperty(Properties props, String key, Boolean def)
    {
        String value = getProperty(props, key, null);
        return value == null ? def : Boolean.valueOf(value.trim());
    }

    /**
     * The cipher suite names of a comma or blank separated list, or null if
     * list is null.
     *
     * @param debug whether to print them
     */
    public static Vector getCipherSuites(String list, boolean debug)
    {
        if (list == null)
            return null;
        Vector suites = new Vector();
        for (StringTokenizer st = new StringTokenizer(list, ", \t"); st.hasMoreTokens(); )
            suites.add(st.nextToken());
        if (debug)
            System.out.println("Cipher suites: " + suites);
        return suites;
    }

    /**
     * The certificates in file: PEM, one after the other, or DER.
     */
    public static X509Certificate[] readCertificates(String file) throws IOException, GeneralSecurityException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            if (certs.isEmpty())
                throw new IOException("No certificate in " + file);
            return certs.toArray(new X509Certificate[certs.size()]);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The PKCS #8 private key in file, PEM or DER, encrypted with password if
     * it is not null.
     */
    public static PrivateKey readPrivateKey(String file, String password) throws IOException, GeneralSecurityException
    {
        byte[] der = readAll(new FileInputStream(file));
        try
        {
            der = readPEM(new ByteArrayInputStream(der));
        }
        catch (IOException e)
        {
            // not PEM: DER
        }
        if (password != null)
        {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            // PBES2 names its key derivation and cipher in its parameters
            String alg = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
            Key secret = SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, secret, info.getAlgParameters());
            der = info.getKeySpec(cipher).getEncoded();
        }
        try
        {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        catch (GeneralSecurityException e)
        {
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
    }

    /**
     * The data of the first PEM block (-----BEGIN ...----- to -----END
     * ...-----) of in.
     *
     * @exception IOException if in holds no PEM block
     */
    public static byte[] readPEM(InputStream in) throws IOException
    {
        String text = new String(readAll(in), StandardCharsets.ISO_8859_1);
        int begin = text.indexOf("-----BEGIN ");
        int start = begin < 0 ? -1 : text.indexOf("-----", begin + 11);
        int end = start < 0 ? -1 : text.indexOf("-----END ", start + 5);
        if (end < 0)
            throw new IOException("No PEM data");
        try
        {
            return Base64.getMimeDecoder().decode(text.substring(start + 5, end));
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad PEM data: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
