/*
 * Implements the broker's key store on the JDK's security providers, keeping each alias's material
 * in the entries of the base KeyStore, which get, put, setKey, setCSR and setCertificate reach.
 * keygen makes a key pair, builds and signs a PKCS#10 request with the small der encoder, and
 * stores the private key and the request under the alias; a certificate or chain is imported later
 * under the same alias. Exports read the stored bytes back through chain and privateKey, which
 * throw EKeyStoreException when the alias lacks what is asked for. Provider exceptions are turned
 * into EKeyStoreException by failure.
 */
package progress.message.security.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import progress.message.security.cert.X500Name;
import progress.message.security.cert.X509Certificate;

/**
 * The key store that SessionConfig.KEY_STORE_CLASS names: keys, certificate
 * signing requests and certificates are made and read with the JDK's security
 * providers. Private keys are held in PKCS#8 form, certificates in DER form.
 */
public class JDKKeyStore extends KeyStore
{
    /**
     * Returned as is by getKeyStoreVersion; it is a constant, not read from any stored data.
     */
    private static final long KEY_STORE_VERSION = 1;

    // the password based encryption of exported private keys
    private static final String KEY_ENCRYPTION = "PBEWithSHA1AndDESede";

    // DER AlgorithmIdentifiers of the CSR signatures
    private static final byte[] SHA256_WITH_RSA = HexFormat.of().parseHex("300d06092a864886f70d01010b0500");
    private static final byte[] SHA256_WITH_DSA = HexFormat.of().parseHex("300b0609608648016503040302");

    static final long serialVersionUID = 6094857310291843465L;

    /**
     * Makes a key pair of keyType, signs a certificate signing request for dn with it, stores the
     * PKCS#8 private key and the request under alias, and returns the request in DER form.
     */
    public byte[] keygen(String alias, int keyType, int keySize, X500Name dn)
        throws EKeyStoreException, IOException
    {
        // Sizes outside 512 to 2048, or not a multiple of 64, fall back to 512 instead of failing:
        // 1024 stays, while 1000 and 4096 both become 512.
        if (keySize < 512 || keySize > 2048 || keySize % 64 != 0)
            keySize = 512;
        // Only DSA selects DSA; every other keyType value gives RSA.
        String algorithm = keyType == DSA ? "DSA" : "RSA";
        // IllegalArgumentException is caught with the security exceptions because
        // KeyPairGenerator.initialize throws InvalidParameterException, a subclass of it, for a
        // size the provider refuses.
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(keySize);
            KeyPair pair = generator.generateKeyPair();

            // PKCS#10: version 0, subject, public key, no attributes; signed
            byte[] info = der(0x30, new byte[] {2, 1, 0}, dn.getEncoded(), pair.getPublic().getEncoded(), new byte[] {(byte)0xa0, 0});
            // The signature name is SHA256withRSA or SHA256withDSA, matching the algorithm
            // identifier chosen below for the same keyType.
            Signature signer = Signature.getInstance("SHA256with" + algorithm);
            signer.initSign(pair.getPrivate());
            signer.update(info);
            // The request is a SEQUENCE of the signed info, the algorithm identifier and a BIT
            // STRING whose leading 0 byte says no bits are unused; the signature covers exactly
            // the info bytes given to update.
            byte[] csr = der(0x30, info, keyType == DSA ? SHA256_WITH_DSA : SHA256_WITH_RSA, der(0x03, new byte[] {0}, signer.sign()));

            // Nothing is stored until signing has succeeded, so a provider failure above leaves
            // the alias untouched by this call.
            setKey(alias, pair.getPrivate().getEncoded());
            setCSR(alias, csr);
            return csr;
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw failure("Unable to generate a " + algorithm + " key", e);
        }
    }

    /**
     * @param format BINARY or BASE64; the JDK reads either
     */
    public void importCertificate(String alias, InputStream cert, int format)
        throws EKeyStoreException, IOException
    {
        try
        {
            // The stream is parsed whatever format says, re-encoded in DER and handed to
            // setCertificate as a chain of one certificate.
            setCertificate(alias, new byte[][] {factory().generateCertificate(cert).getEncoded()});
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to read the certificate", e);
        }
    }

    public void exportCertificate(String alias, OutputStream cert)
        throws EKeyStoreException, IOException
    {
        // Writes only the first certificate of the stored chain, in DER form.
        cert.write(chain(alias)[0]);
    }

    /**
     * Wraps each stored DER certificate in chain order; one that fails to parse throws
     * ECertificateException from the X509Certificate constructor.
     */
    public X509Certificate[] getCertificate(String alias) throws EKeyStoreException
    {
        byte[][] chain = chain(alias);
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++)
            certs[i] = new X509Certificate(chain[i]);
        return certs;
    }

    /**
     * @param password the password of an encrypted PKCS#8 key, null if it is
     *                 not encrypted
     */
    public void importPrivateKey(String alias, char[] password, File keyFile, int format)
        throws EKeyStoreException, IOException
    {
        byte[] key = Files.readAllBytes(keyFile.toPath());
        // For BASE64 and BASE64_APPEND, the BEGIN and END marker lines are cut out and the MIME
        // decoder skips the line breaks left; any other format is taken as raw DER.
        if (format == BASE64 || format == BASE64_APPEND)
            key = Base64.getMimeDecoder().decode(new String(key, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", ""));
        try
        {
            // Without a password the bytes are kept as read, so they must already be unencrypted
            // PKCS#8.
            if (password != null)
            {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(key);
                // PBES2 parameters name the scheme in full, PBEWithHmacSHA256AndAES_256 say
                String algorithm = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
                Cipher cipher = Cipher.getInstance(algorithm);
                // The same algorithm name picks both the cipher and the factory of the
                // password-derived key, and the file's own parameters are passed so decryption
                // uses the salt and iteration count it was encrypted with.
                cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
                            info.getAlgParameters());
                key = info.getKeySpec(cipher).getEncoded();
            }
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to read the private key", e);
        }
        // Only the decrypted PKCS#8 form is stored.
        put(alias, new KeyEntry(null, key, null));
    }

    /**
     * @param password the password to encrypt the key with, null to write it
     *                 in the clear
     */
    public void exportPrivateKey(String alias, char[] password, File keyFile)
        throws EKeyStoreException, IOException
    {
        // Throws EKeyStoreException before the file is touched when alias has no private key.
        byte[] key = privateKey(alias);
        try
        {
            if (password != null)
            {
                Cipher cipher = Cipher.getInstance(KEY_ENCRYPTION);
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(KEY_ENCRYPTION).generateSecret(new PBEKeySpec(password)));
                // The cipher's generated parameters go into the EncryptedPrivateKeyInfo, so
                // importPrivateKey can later decrypt the file with the password alone.
                key = new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(key)).getEncoded();
            }
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to encrypt the private key", e);
        }
        // Writes DER, not Base64; Files.write creates the file or replaces its contents.
        Files.write(keyFile.toPath(), key);
    }

    public void importCertificateChain(String alias, InputStream chain, int format)
        throws EKeyStoreException, IOException
    {
        try
        {
            // generateCertificates reads every certificate on the stream, whether DER, PEM or
            // PKCS#7, and the order it returns is the order stored as the chain.
            Collection certs = factory().generateCertificates(chain);
            if (certs.isEmpty())
                throw new EKeyStoreException("No certificate to import");
            byte[][] encoded = new byte[certs.size()][];
            Iterator iter = certs.iterator();
            for (int i = 0; i < encoded.length; i++)
                encoded[i] = ((Certificate)iter.next()).getEncoded();
            setCertificate(alias, encoded);
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to read the certificate chain", e);
        }
    }

    /**
     * Writes the chain in PKCS#7 form.
     */
    public void exportCertificateChain(String alias, OutputStream cert)
        throws EKeyStoreException, IOException
    {
        try
        {
            // The stored DER chain is parsed back into certificates so the factory can build a
            // CertPath and encode it as PKCS#7.
            cert.write(factory().generateCertPath(certificates(alias)).getEncoded("PKCS7"));
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to write the certificate chain", e);
        }
    }

    public void exportKeyAndCertificate(String alias, char[] password, OutputStream out)
        throws EKeyStoreException, IOException
    {
        byte[] key = privateKey(alias);
        try
        {
            List certs = certificates(alias);
            // The key factory is chosen by the first certificate's public key algorithm, so the
            // stored key must be of the same kind, e.g. an RSA key under an RSA certificate.
            String algorithm = ((Certificate)certs.get(0)).getPublicKey().getAlgorithm();
            PrivateKey privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(key));
            java.security.KeyStore pkcs12 = java.security.KeyStore.getInstance("PKCS12");
            // load(null, null) makes an empty in-memory store; nothing is read.
            pkcs12.load(null, null);
            // The same password protects the key entry here and, in store, the whole PKCS#12
            // output.
            pkcs12.setKeyEntry(alias, privateKey, password, (Certificate[])certs.toArray(new Certificate[0]));
            pkcs12.store(out, password);
        }
        catch (GeneralSecurityException e)
        {
            throw failure("Unable to write the PKCS#12 data", e);
        }
    }

    public long getKeyStoreVersion()
    {
        return KEY_STORE_VERSION;
    }

    /**
     * Both a missing alias and an alias without a certificate give the same exception.
     */
    private byte[][] chain(String alias) throws EKeyStoreException
    {
        KeyEntry entry = get(alias);
        if (entry == null || entry.getCertificate() == null)
            throw new EKeyStoreException("No certificate exists with the alias: " + alias);
        return entry.getCertificate();
    }

    /**
     * Parses every stored certificate, keeping chain order, for the methods that need JDK
     * Certificate objects.
     */
    private List certificates(String alias) throws EKeyStoreException, GeneralSecurityException
    {
        byte[][] chain = chain(alias);
        List certs = new ArrayList();
        for (int i = 0; i < chain.length; i++)
            certs.add(factory().generateCertificate(new ByteArrayInputStream(chain[i])));
        return certs;
    }

    /**
     * As chain, but for the stored PKCS#8 key bytes.
     */
    private byte[] privateKey(String alias) throws EKeyStoreException
    {
        KeyEntry entry = get(alias);
        if (entry == null || entry.getKey() == null)
            throw new EKeyStoreException("No private key exists with the alias: " + alias);
        return entry.getKey();
    }

    /**
     * Looks the factory up on each call instead of caching it.
     */
    private static CertificateFactory factory() throws GeneralSecurityException
    {
        return CertificateFactory.getInstance("X.509");
    }

    private static EKeyStoreException failure(String reason, Exception cause)
    {
        // The cause is kept only in the message, through its toString, which includes its class
        // name.
        return new EKeyStoreException(reason + ": " + cause);
    }

    // DER: tag, definite length (up to 65535), then the parts
    private static byte[] der(int tag, byte[]... parts)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Parts are joined first because the length prefix must be known before the body is
        // written.
        for (int i = 0; i < parts.length; i++)
            body.writeBytes(parts[i]);
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form up to 127, else 0x81 and one byte, or 0x82 and two bytes: 200 gives 81 C8,
        // and 300 gives 82 01 2C, since write keeps only the low eight bits of len.
        if (len > 255)
        {
            out.write(0x82);
            out.write(len >> 8);
        }
        else if (len > 127)
            out.write(0x81);
        out.write(len);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
