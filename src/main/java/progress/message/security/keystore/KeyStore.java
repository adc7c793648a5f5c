package progress.message.security.keystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.crypto.DES;
import progress.message.crypto.SHA;
import progress.message.security.cert.X500Name;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.SessionConfig;

/**
 * This class represents a Security store used by the SonicMQ entity to hold
 * credentials. This may be using the DSA/RSA algorithms; the keys may be 
 * logically paired with Certificates. Each entity in the key store is 
 * identified by an unique alias.
 * 
 * This class is not synchronized.
 */
 
public abstract class KeyStore implements java.io.Serializable {

	// Used to enable for other key store impl
	private static String keyStoreImpl = SessionConfig.KEY_STORE_CLASS;
	// The implementation is used to encrypt the key store
	private static final KeyStore s_impl;
	static {
		KeyStore impl = null;
		try	{
			impl = newStore();
		} catch (EKeyStoreException ex)	{
			System.out.println(ex.getMessage());
		}
		s_impl = impl;
        
	}

	protected transient Hashtable m_store = null;
    
    public static final int RSA = 1;
    public static final int DSA = 2;
    public static final int BINARY = 1;
    public static final int BASE64 = 2;
    public static final int BINARY_APPEND = 3;
    public static final int BASE64_APPEND= 4;
	
	/**
	 * Obtain the default KeyStore implementation
	 */
	public static final KeyStore newStore() throws EKeyStoreException {
		KeyStore store = null;
		try	{
			// Load the class
			Class keyClass = Class.forName(keyStoreImpl);
			// Have it be created
			store = (KeyStore)keyClass.newInstance();
		} catch (Throwable iaike)	{
			throw new EKeyStoreException("Unable to locate the KeyStore implementation class " + keyStoreImpl);
		}
		store.m_store = new Hashtable();
		
		return store;
	}
    
    /**
     * Load a previously stored key store.
     * @param in the incoming binary data containing the key store and credentials.
     * @param password the unique password used to encrypt/decrypt the key store.
     * @return the concrete KeyStore.
     */
    public static final KeyStore load(InputStream in, String password) 
        throws EKeyStoreException, IOException {
			
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		int count = -1;
		KeyStore store = null;

        try {
			// Read the store from the input stream
			while((count = in.read(buf)) != -1) {
				bos.write(buf, 0, count);
			}
			in.close();

			byte[] storeData = bos.toByteArray();
			bos.close();
			
            // Obtain the cleartext byte array
			storeData = s_impl.decrypt(storeData, password);
			ByteArrayInputStream bis = new ByteArrayInputStream(storeData);
			ObjectInputStream ois = new ObjectInputStream(bis);
			store = (KeyStore)ois.readObject();
        } catch (EKeyStoreException kse) {
            throw kse;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
			EKeyStoreException kse = new EKeyStoreException("Unable to load KeyStore: " + ex.getMessage());
			kse.fillInStackTrace();
			throw kse;
		}
        return store;
    }
    
    /**
     * Save this key store to an OutputStream.
     * @param os the output stream of the data saving the key store and credentials.
     * @param password the unique password used to encrypt/decrypt the key store.
     */
    public final void save(OutputStream os, String password) 
        throws EKeyStoreException, IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
        
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            if (m_store == null) {
                m_store = new Hashtable();
            }
            oos.writeObject(this);
            oos.flush();
            oos.close();

            byte[] storeData = bos.toByteArray();
            bos.close();

            storeData = s_impl.encrypt(storeData, password);
            os.write(storeData);

        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
			EKeyStoreException kse = new EKeyStoreException("Unable to save KeyStore: " + ex.getMessage());
			kse.fillInStackTrace();
			throw kse;
		}
    }

	/**
	 * Obtain the list of all aliases contained within this KeyStore.
     * @return an Enumeration of unique String used to represent the entity alias.
	 */
	public Enumeration aliases() throws EKeyStoreException {
		return m_store.keys();
	}
    
	public boolean hasKey(String alias) throws EKeyStoreException {
        KeyEntry entry = getKeyEntry(alias);
		return (entry.privateKey != null);
	}
    
	public boolean hasCert(String alias) throws EKeyStoreException {
        KeyEntry entry = getKeyEntry(alias);
        return (entry.certChain != null);
    }
    
	public boolean hasCSR(String alias) throws EKeyStoreException {
        KeyEntry entry = getKeyEntry(alias);
        return (entry.CSR != null);
    }
    
    private KeyEntry getKeyEntry(String alias) throws EKeyStoreException {
        KeyEntry entry = (KeyEntry)m_store.get(alias);
        if (entry == null) {
            throw new EKeyStoreException("No entry exists with the alias: " + alias);
        }
        return entry;
    }
    
	public void add(String alias) throws EKeyStoreException {
        KeyEntry entry = (KeyEntry)m_store.putIfAbsent(alias, new KeyEntry());
        if (entry != null) {
            throw new EKeyStoreException("Entry already exists in KeyStore with alias: " + 
                alias);
        }
	}
    
	public void remove(String alias) throws EKeyStoreException {
        KeyEntry entry = (KeyEntry)m_store.remove(alias);
        if (entry == null) {
            throw new EKeyStoreException("Unable to remove entry from KeyStore");
        }
	}
	
    /**
	 * Generate a keypair
	 * @param alias The name associated the keypair. A certificate chain with 
	 * this alias will be also created.
	 * @param keyType The type of key to generate. Valid values are RSA or DSA.
	 * @param keysize The size of the key. The keysize must range between 512 
	 * and 2048 and be a multiple of 64. The default is 512. If the keysize is 
	 * out of the valid range, the default value will be used.
	 * @param dn the Distinguished Name of the Entity
	 * @return A Certificate Signing Request in PKCS#10 format
     * @throws EKeyStoreException if the function fails
	 */
	public abstract byte[] keygen(String alias, int keyType, int keySize, X500Name dn) 
        throws EKeyStoreException, IOException;

	/**
	 * Create a trusted certificate.
	 * @param alias The name of the trusted CA cert entry.
	 * @param cert  A certificate to be included in the trusted CA cert entry
     * @throws EKeyStoreException if method fails
	 */
	public abstract void importCertificate(String alias, InputStream cert, int format) 
		throws EKeyStoreException, IOException;

	/**
	 *  Exports the certificate of a trusted entry.  The cert is obtained
	 * from the <alias> in the store.
	 * @param alias The entity's alias
	 * @param cert  The stream the certificate will be written to
	 */
	public abstract void exportCertificate(String alias, OutputStream cert) 
		throws EKeyStoreException, IOException;

	/**
     * Obtain the certificate chain
	 * @param alias The alias of the chain to retrieve.
	 */
	public abstract X509Certificate[] getCertificate(String alias) 
		throws EKeyStoreException;
	/**
	 * Import a private key from a PKCS#8 file.
	 * @param alias The store entry associated with the key. If an entry is associated
	 *  with the alias it will be discarded
	 * @param password The password protecting the key
	 * @param keyFile The PKCS#8 file
	 * @param format indicates if the key is stored in binary (1) or base64 (2) format.
	 */
	public abstract void importPrivateKey(String alias, char[] password, File keyFile, int format) 
		throws EKeyStoreException, IOException;

	/**
	 * Export a private key to a PKCS#8 file.
	 * @param alias The name associated with the key.
	 * @param password The password protecting the key
	 * @param keyFile The file to write the key to.
	 */
	public abstract void exportPrivateKey(String alias, char[] password, File keyFile) 
		throws EKeyStoreException, IOException;
	
	/**
     * Create a chain of trusted certificates.
     * @param alias The name of the trusted CA cert chain entry.
     * @param chain A stream of 1 or more certificates
     * @param format indicates if the certificate is stored in binary (1) or base64 (2) format.
	 */
	public abstract void importCertificateChain(String alias, InputStream chain, int format) 
        throws EKeyStoreException, IOException;
	
	/**
	 *  Exports the chain of trusted certificates. The chain is obtained 
	 * from the <alias> in the store.
	 * @param alias The entity's alias
	 * @param cert The stream the certificate chain will be written to
	 */
	public abstract void exportCertificateChain(String alias, OutputStream cert) 
		throws EKeyStoreException, IOException;
    
	/**
	 *  Exports an PKCS#12 representation of an entity.
	 * @param alias The entity's alias
	 * @param password The password protecting the PKCS#12 data
	 * @param out The stream the PKCS#12 data will be written to
	 */
	public abstract void exportKeyAndCertificate(String alias, char[] password, 
        OutputStream out) throws EKeyStoreException, IOException;
    
    public abstract long getKeyStoreVersion();
    
    protected final class KeyEntry implements Serializable {
	
        protected byte[] CSR = null;
		protected byte[] privateKey = null;
		protected byte[][] certChain = null;
		
		protected KeyEntry() {}
		
		protected KeyEntry(byte[] csr, byte[] key, byte[][] cert) {
			CSR = csr;
			privateKey = key;
			certChain = cert;
		}
        
        public void setCSR(byte[] CSR) {
            this.CSR = CSR;
        }
		public byte[] getCSR() {
			return CSR;
		}
		
		public void setKey(byte[] key) {
			privateKey = key;
		}
		public byte[] getKey() {
			return privateKey;
		}

		public void setCertificate(byte[][] cert) {
			certChain = cert;
		}
		public byte[][] getCertificate() {
			return certChain;
		}
	}

	
	protected final KeyEntry get(String alias) {
		return (KeyEntry)m_store.get(alias);
	}
	protected final void put(String alias, KeyEntry KE) {
		m_store.put(alias, KE);
	}
	
	protected final void setCSR(String alias, byte[] CSR) {
		KeyEntry entry = entry(alias);
		entry.setCSR(CSR);
	}
	
	protected final void setKey(String alias, byte[] key) {
		KeyEntry entry = entry(alias);
		entry.setKey(key);
	}
	protected final void setCertificate(String alias, byte[][] chain) {
		KeyEntry entry = entry(alias);
		entry.setCertificate(chain);
	}
	
	// Returns the entry for the alias, creating and storing it if absent
	private KeyEntry entry(String alias) {
		KeyEntry entry = (KeyEntry)m_store.get(alias);
		if (entry == null) {
			entry = new KeyEntry();
			m_store.put(alias, entry);
		}
		return entry;
	}

    
    protected byte[] encrypt(byte[] clearStore, String password) throws Exception {
        
        byte[] cipherStore = null;
        
		// Determine the size of the pad needed for the DES block size
		int pad = DES.computePad(clearStore.length);
		// Pad the length of the array
		byte[] input = new byte[clearStore.length+pad];
		// Copy the original data, pad has already been initialized to 0
		System.arraycopy(clearStore, 0, input, 0, clearStore.length);
        
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		// Output the MAC data: the SHA-1 digest is 20 bytes
		SHA sha = new SHA();
		sha.add(input);
		dos.write(sha.digest());
        
		// Now output the amount of padding
		dos.writeInt(pad);
		// Create the DES Key with our specific algorithm
		byte[] key = makeDESKey(password);
		// Write out the opaque data and encrypt it in process
        dos.write(doDES(1, key, input));

        dos.flush();
        dos.close();

        cipherStore = bos.toByteArray();
        bos.close();
        
        return cipherStore;
    }
    
    protected byte[] decrypt(byte[] cipherStore, String password) throws Exception {
        
        byte[] clearStore = null;
        
		// The data area is the length of the input minus the length of the
		// MAC (need to subtract 20 bytes for the SHA-1 digest) and the 4 byte
		// size of the pad.
		final int paddedDataSize = cipherStore.length - 20 - 4;

		ByteArrayInputStream bis = new ByteArrayInputStream(cipherStore);
		DataInputStream dis = new DataInputStream(bis);

		// Obtain the MAC
		byte[] mac = new byte[20];
		dis.read(mac);
		// Obtain the pad size
		int pad = dis.readInt();

		// Read in the remainder of the stream
		byte[] opaqueData = new byte[paddedDataSize];
		dis.read(opaqueData);

        dis.close();
        bis.close();
        
		// Generate the DES key
		byte[] key = makeDESKey(password);
		byte[] clearData = doDES(2, key, opaqueData);

		// Copy the cleartext excluding the padding into the data buffer.
		clearStore = new byte[paddedDataSize - pad];
		System.arraycopy(clearData, 0, clearStore, 0, clearStore.length);
            
		// Now verify the MAC
		SHA sha = new SHA();
		sha.add(clearData);
		byte[] computedMac = sha.digest();
		for (int i = 0; i < 20; i++) {
			if (mac[i] != computedMac[i]) {
		        throw new Exception("The computed mac is different " +
                    "from the embeded one"); 
            }
		}
        
        return clearStore;
    }

	/**
	 * Make a DES key from the SHA-1 digest of the password. The 8 bytes
	 * starting at offset 6 of the digest are used.
	 */
	private static byte[] makeDESKey(String password) throws Exception {
		byte[] key = null;

		SHA md = new SHA();
        byte[] hash = progress.message.crypto.MessageDigest.hash(password, md);
		
		// Select the 8 bytes that will be returned
		key = new byte[8];
		System.arraycopy(hash, 6, key, 0, 8);

		return key;
	}

	/**
	 * Run the DES operation on the input
	 */
	private static byte[] doDES(final int mode, final byte[] key, 
        final byte[] input) {
		DES des = new DES();
		// Prepare the algorithm
		des.init(mode, key);
		// Process the data
		byte[] output = new byte[input.length];
		des.doFinal(input, 0, input.length, output, 0);

		return output;
	}

    
    private void writeObject(ObjectOutputStream stream) 
        throws IOException {
            
		stream.defaultWriteObject();
		
		if (m_store != null) {
			Enumeration e = m_store.keys();
			for (int i=1; e.hasMoreElements(); i++) {
		
				stream.writeObject(new Integer(i));
				String alias = (String)e.nextElement();
				stream.writeUTF(alias);
				KeyEntry entry = null;
				entry = (KeyEntry)m_store.get(alias);
				stream.writeObject(entry.getCSR());
				stream.writeObject(entry.getKey());
				byte[][] certs = entry.getCertificate();
				if (certs != null) {
					int len = certs.length;
					stream.writeInt(len);
					for (int j=0; j<len; j++) {
						stream.writeObject(certs[j]);
					}
				} else {
					stream.writeInt(0);
				}
			}
		}
		stream.writeObject(null);
	}

	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException {
            
   		stream.defaultReadObject();
		m_store = new Hashtable();
		String alias = null;
		Object nullOrInteger = null; 
		while (null != (nullOrInteger = stream.readObject())) {
			alias = stream.readUTF();
			KeyEntry entry = new KeyEntry();
			entry.setCSR((byte[])stream.readObject());
			entry.setKey((byte[])stream.readObject());
			int len = stream.readInt();
			if (len > 0) {
				byte[][] certs = new byte[len][];
				for (int i=0; i<len; i++) {
					certs[i] = (byte[])stream.readObject();
				}
				entry.setCertificate(certs);
			}
			m_store.put(alias, entry);
		}
	}
    
    
    static final long serialVersionUID = -178364121845629025L;
    
}
