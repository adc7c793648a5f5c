package progress.message.net.ssl.jsafe;

import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.ssl.SSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import progress.message.security.cert.ECertificateException;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ProgressPasswordUser;

/**
 * An implementation of progress.message.security.cert.X509Certificate that plugs into the JSAFE
 * framework.
 * 
 * @see progress.message.security.cert.X509Certificate
 */
public final class jsafeX509Certificate extends X509Certificate
{
  /**
   * When this is null, every supported accessor throws the exception built by
   * getECertificateException.
   */
  private com.rsa.certj.cert.X509Certificate m_impl = null;

  protected jsafeX509Certificate(com.rsa.certj.cert.X509Certificate x509cert)
  {
    m_impl = x509cert;
  }
  
  protected com.rsa.certj.cert.X509Certificate getX509CertificateImpl() { return m_impl; }
  
  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#getIssuerDN()
   */
  public Principal getIssuerDN() throws ECertificateException
  {
    if (m_impl == null)
      throw getECertificateException("getIssuerDN");
    try {
      String uid = m_impl.getIssuerName().toString();
      // The issuer DN string becomes the principal name, with an empty password array.
      return new ProgressPasswordUser(uid, (new byte[] {}));
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }
  
  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#
   *    getIssuerCommonName()
   */
  public String getIssuerCommonName() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getIssuerCommonName");
    try {
      // Returns whatever attribute comes first in the issuer name, whether or not it is the common
      // name.
      return m_impl.getIssuerName().getAttribute(0).getStringAttribute();
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#getSubjectDN()
   */
  public Principal getSubjectDN() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getSubjectDN");
    try {
      String uid = m_impl.getSubjectName().toString();
      return new ProgressPasswordUser(uid, (new byte[] {}));
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#
   *    getSubjectCommonName()
   */
  public String getSubjectCommonName() throws ECertificateException
  {
    if (m_impl == null)
      throw getECertificateException("getSubjectCommonName");
    try {
      // As with the issuer, attribute 0 of the subject name is returned whatever its type.
      return m_impl.getSubjectName().getAttribute(0).getStringAttribute();
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#getVersion()
   */
  public int getVersion() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getVersion");
    try {
      return m_impl.getVersion();
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#getSerialNumber()
   */
  public BigInteger getSerialNumber() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getSerialNumber");
    try  {
      // BigInteger reads the bytes as big-endian two's complement, so {0x01, 0x00} gives 256 and
      // {(byte)0xFF} gives -1. An empty array throws, and that surfaces as ECertificateException.
      return new BigInteger(m_impl.getSerialNumber());
    } catch (Exception e) {
      throw new ECertificateException(e.getMessage(), e);
    }
  }

  /* (non-Javadoc)
   * @see progress.message.security.cert.X509Certificate#getNotBefore()
   */
  public Date getNotBefore() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getNotBefore");
    try {
      return m_impl.getStartDate();
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  public Date getNotAfter() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getNotAfter");
    try {
      return m_impl.getEndDate();
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  public byte[] getTBSCertificate()
    throws ECertificateException,
           java.security.cert.CertificateEncodingException
  {
    if (m_impl == null)
      throw getECertificateException("getTBSCertificate");
    try {
      // The buffer is sized from getInnerDERLen so that getInnerDER fills it exactly from offset
      // 0.
      byte[] ret = new byte[m_impl.getInnerDERLen()];
      m_impl.getInnerDER(ret, 0);
      return ret;
    } catch (Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }
  
  public byte[] getSignature() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("getSignature");
    try {
      return m_impl.getSignature();
    } catch(Exception ex) {
      throw new ECertificateException(ex.getMessage(), ex);
    }
  }

  // Not supported by this implementation.
  public String getSigAlgName() throws ECertificateException
  {
    throw getECertificateException("getSigAlgName");
  }

  // Not supported by this implementation.
  public String getSigAlgOID() throws ECertificateException
  {
    throw getECertificateException("getSigAlgOID");
  }

  // Not supported by this implementation.
  public boolean[] getIssuerUniqueID() throws ECertificateException
  {
    throw getECertificateException("getIssuerUniqueID");
  }

  // Not supported by this implementation.
  public boolean[] getSubjectUniqueID() throws ECertificateException
  {
    throw getECertificateException("getSubjectUniqueID");
  }

  // Not supported by this implementation.
  public boolean[] getKeyUsage() throws ECertificateException
  {
    throw getECertificateException("getKeyUsage");
  }

  // Not supported by this implementation.
  public int getBasicConstraints() throws ECertificateException
  {
    throw getECertificateException("getBasicConstraints");
  }

  /* (non-Javadoc)
   * @see java.security.cert.X509Certificate#checkValidity()
   */
  public void checkValidity() throws ECertificateException, CertificateExpiredException,
      CertificateNotYetValidException
  {
    if (m_impl == null) throw getECertificateException("checkValidity");
    try {
      // Expired, not-yet-valid and any other failure all surface as ECertificateException wrapping
      // the library's exception.
      m_impl.checkValidityDate(new Date());
    } catch(Exception e) {
      throw new ECertificateException(e.getMessage(), e);
    }
  }

  // Not supported by this implementation.
  public byte[] getSigAlgParams() throws ECertificateException
  {
    throw getECertificateException("getSigAlgParams");
  }
  
  /* (non-Javadoc)
   * @see java.security.cert.X509Certificate#checkValidity(java.util.Date)
   */
  public void checkValidity(Date date) throws ECertificateException, CertificateExpiredException,
      CertificateNotYetValidException
  {
    if (m_impl == null) throw getECertificateException("checkValidity");
    try {
      m_impl.checkValidityDate(date);
    } catch(Exception e) {
      throw new ECertificateException(e.getMessage(), e);
    }
  }

  // Not supported by this implementation.
  public byte[] getEncoded() throws ECertificateException, CertificateEncodingException
  {
    throw getECertificateException("getEncoded");
  }
  
    /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() throws ECertificateException
  {
    if (m_impl == null) throw getECertificateException("toString");
    try {
      return m_impl.toString();
    } catch (Exception e) {
      throw new ECertificateException(e.getMessage(), e);
    }
  }

  // Not supported by this implementation.
  public PublicKey getPublicKey() throws ECertificateException
  {
    throw getECertificateException("getPublicKey");
  }

  // Not supported by this implementation.
  public void verify(PublicKey key) throws ECertificateException, CertificateException,
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
  {
    throw getECertificateException("verify");
  }

  // Not supported by this implementation.
  public void verify(PublicKey key, String sigProvider) throws ECertificateException,
      CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException
  {
    throw getECertificateException("verify");
  }

  // Not supported by this implementation.
  public boolean hasUnsupportedCriticalExtension() throws ECertificateException
  {
    throw getECertificateException("hasUnsupportedCriticalExtension");
  }

  // Not supported by this implementation.
  public byte[] getExtensionValue(String oid) throws ECertificateException
  {
    throw getECertificateException("getExtensionValue");
  }

  // Not supported by this implementation.
  public Set getCriticalExtensionOIDs() throws ECertificateException
  {
    throw getECertificateException("getCriticalExtensionOIDs");
  }

  // Not supported by this implementation.
  public Set getNonCriticalExtensionOIDs() throws ECertificateException
  {
    throw getECertificateException("getNonCriticalExtensionOIDs");
  }
  
  /**
   * Load certificate chain out of specified file.
   *
   * @param  file  The file to load certificate(s) from.
   * @return A Vector containing certificate objects.
   * If the certificate file contains only 1 certifcate,
   * then Vector has only 1 element.
   */
  public static Vector loadCertificateChain(String file)
    throws PKCS7Exception, IOException
  {
    // extract the certificates from specified file ...
    Vector certvector = null;
    // The file is opened here and closed after the stream overload returns normally.
    FileInputStream fis = new FileInputStream(file);
    certvector = loadCertificateChain(fis);
    fis.close();
    return certvector;
  }

  public static Vector loadCertificateChain(InputStream file)
    throws PKCS7Exception, IOException
  {
    Vector certvector = null;

    // read file's data into a buffer ...
    ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
    // The whole stream is read to EOF in 1 KB chunks. A read of 0 bytes simply loops.
    byte[] filedata = new byte[1024];
    int len = -1;
    
    while ( (len = file.read(filedata)) >= 0)
      bos.write(filedata, 0, len);
    filedata = bos.toByteArray();
    bos.close();
    
    // check to see if data was PEM encoded, if so, decode data ...
    try {
      ByteArrayInputStream bufis = new ByteArrayInputStream(filedata);
      // If PEM decoding throws an IOException, the raw bytes are kept, so plain binary input is
      // still parsed.
      byte[] pembuf = jsafeKeyStore.doReadPEM(bufis);
      filedata = pembuf;
    } catch(IOException e) {}
    
    // extract the certificates into the vector ...

    // Create a "dummy" SignedData object with placeholder content and parse the read-in data into it.
    SignedData pkcs7data = (SignedData) ContentInfo.getInstance(ContentInfo.SIGNED_DATA, null, null);
    // The casts rely on type 2 producing a SignedData and type 1 a Data. The placeholder content
    // only gives the object something to hold, and the certificates come from filedata.
    String contentstr = "No content.";
    ContentInfo content = ContentInfo.getInstance(ContentInfo.DATA, null, null);
    ((Data) content).setContent(contentstr.getBytes(), 0, contentstr.length());
    pkcs7data.setContentInfo(content);
    int filelen = filedata.length;
    // The whole buffer is parsed in one readInit/readFinal pair, with no streaming.
    pkcs7data.readInit(filedata, 0, filelen);
    pkcs7data.readFinal();
    certvector = pkcs7data.getCertificates();
    return certvector;
  }

  /**
   * Read a CA certificate from a certificate file.
   * 
   * @param file  CA certificate file.
   * @return      a jsafeX509Certificate or null if not possible.
   */
  public static jsafeX509Certificate loadX509Certificate(String file)
  {
    try {
      // A single certificate is tried first. On any failure the file is read again as a PKCS#7
      // chain and its first certificate returned. If both fail, including on a null vector, the
      // result is null rather than an exception.
      return new jsafeX509Certificate(SSLUtils.loadCertificate(file));
    } catch(Exception ex) {
      try { // try to parse it again as a pkcs7 file
        Vector certVector = loadCertificateChain(file);
        if (certVector.isEmpty()) return null;
        return new jsafeX509Certificate((com.rsa.certj.cert.X509Certificate)certVector.elementAt(0));
      } catch (Exception ex_p7c) {
        return null;
      }
    }
  }

  public static jsafeX509Certificate loadX509Certificate(File file)
  {
    // The absolute path resolves against the working directory, just as a relative String path
    // would.
    return loadX509Certificate(file.getAbsolutePath());
  }

}
