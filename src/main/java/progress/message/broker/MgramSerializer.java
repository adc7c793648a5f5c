package progress.message.broker;

import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import progress.message.client.EUnsupportedMgramException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IMessageProtection;

/**
 * This class is the interface for serializing and unserializing mgrams.
 * This class is a singleton, and provides the versioning and serialization
 * responsibilities for a single entity.
 *
 * Note: this is an internal class which is independent to converter classes.
 * These converter classes can be changed without affecting these classes.
 *
 * The version is written first.
 */
public class MgramSerializer
{
  /**
   * Converters are cached by version and encryption flag, for example "Unserialize25false".
   * Version 26 bypasses this cache.
   */
  private Hashtable m_converters = new Hashtable();
  private static volatile MgramSerializer s_mgramSerializer = null;
  // handle the versioning for serializing
  private IMgramConverter m_currentSerializeConverter = null;
  // handle the versioning for creating mgrams
  private IMgramConverter m_currentCreateMgramConverter = null;
  // track transacted mgram version
  private int m_trackTransactedVersion = 0;

  // singleton
  public static synchronized MgramSerializer getMgramSerializer()
  {
    // The whole method is synchronized, so only one instance is ever created.
    if( s_mgramSerializer == null )
    {
      s_mgramSerializer = new MgramSerializer();
    }
    return s_mgramSerializer;
  }
  
  /**
   * Construct the components modules and initialize
   */
  private MgramSerializer()
  {
      // 26 is the only version that serialize accepts. The create converter additionally converts
      // TTE and TTL and ignores security.
      m_currentSerializeConverter = MgramFactory.getMgramConverter( MgramConverter.VERSION );
      m_currentCreateMgramConverter = MgramFactory.getMgramConverter( MgramConverter.VERSION );
      Hashtable p = new Hashtable();
	// convert ttl and tte to milliseconds when coming from persistence
      p.put( MgramConstants.TTE_TTL_CONVERT, new Boolean(true) );
      p.put( MgramConstants.IGNORE_SECURITY, new Boolean(true) ); // not needed when retrieving from db or broker
      m_currentCreateMgramConverter.initializeConverter(p);      
  }
  

  /**
   * This will unserialize from an input stream. This method will not get
   * an encrypted mgram.
   * @see #unserialize( InputStream is, boolean canBeEncrypted, boolean tteTTLConvert, boolean transacted )
   */
   public IMgram unserialize( InputStream is  ) throws IOException, EMgramFormatError
   {
   	return unserialize( is, false, false, false );
   }

  /**
   * This will unserialize from an input stream. This method will not get
   * an encrypted mgram.
   * @see #unserialize( InputStream is, boolean canBeEncrypted, boolean tteTTLConvert, boolean transacted )
   */
   public IMgram unserialize( InputStream is, boolean tteTTLConvert ) throws IOException, EMgramFormatError
   {
   	return unserialize( is, false, tteTTLConvert, false );
   }   

  /**
   * This will unserialize from an input stream, when it is known to be transacted.
   */
   public IMgram unserializeTransacted( InputStream is  ) throws IOException, EMgramFormatError
   {
   	return unserialize( is, false, false, true );
   }   
  /**
   * This will unserialize from an input stream.
   * @param is   The input stream
   * @param tteTTLConvert set tte to millisecond if true, set ttl to millseconds if true (ignore input is already in millisec)
   * @param canBeEncrypted If true, an encrypted message can be parsed.  Otherwise, exception will be thrown.
   * @param transacted If trying to unserialize a transacted rollback (TRACKED_MSG_ACTION msg in log)
   */
  private IMgram unserialize( InputStream is, boolean canBeEncrypted, 
  							  boolean tteTTLConvert, boolean transacted )
    throws IOException, EMgramFormatError
  {
  	// The version byte must be read before anything else in the stream.
  	byte version = StreamUtil.readByte( is );
  	
  	// remember the version of a transacted mgram
  	if( transacted && version != 0 )
  	{
  		// This remembered version is shared by all callers of the singleton, not tracked per
  		// stream.
  		m_trackTransactedVersion = version;
  	}
  	// current version is not converted
	if( version == MgramConverter.VERSION )
	{
		// version must be the first item sent.
		return m_currentSerializeConverter.unserialize( is, tteTTLConvert );
	}
	// a zero version on a transacted mgram falls back to the tracked version,
	// otherwise it is the end of the stream
	
	if( transacted )
	{
  		// A zero byte is read as version 24 if no transacted version has been seen, or if the last
  		// one was 24. Otherwise it ends the stream. For example, after a transacted 25, a zero
  		// byte gives an EOFException.
  		if( version == 0 && ( m_trackTransactedVersion == 0 || 
		  						m_trackTransactedVersion == 24 ) )
		{
				version = 24;
		}
		else if( version == 0 )	
		{
			throw new EOFException();
		}
		
  	}
	
  	// note: only the current mgram can be encrypted.  we have to be sure here!
	if( version > 24 )
	{
		// Versions 25 and up never take the encrypted path here, because version 26 has already
		// returned above.
		canBeEncrypted = false;
	}
	
	// Anything below 24 is rejected with EUnsupportedMgramException.
	if (version < 24)
	{
	   String msgFmt = progress.message.client.prAccessor.getString("UNSUPPORTED_MGRAM");
	   String[] mObj = new String[1];
	   mObj[0] = version+"";

	   String msg = prMessageFormat.format(msgFmt, mObj);
	   throw new EUnsupportedMgramException(msg);
	}
	
	String key = "Unserialize"+version+canBeEncrypted;
	
	IMgramConverter converter = (IMgramConverter) m_converters.get( key );
	if( converter == null )
	{
	  converter = MgramFactory.getMgramConverter( version );

	  Hashtable p = new Hashtable();
	  // check to see if we can be encrypted
	  if( canBeEncrypted )
	  {
	    p.put( MgramConstants.CAN_BE_ENCRYPTED, new Boolean( true ) );
	  }
	  // set up MessageProtection for the mgram factory
	  IMessageProtection mp = null;
	  // Each new converter gets its own encrypt (mode 1) and decrypt (mode 2) protection. Any
	  // failure while setting them up becomes an EAssertFailure.
	  try 
	  {
	    // get encryption MessageProtection (mode 1)
	    mp = AbstractCipherSuite.getNewMessageProtectionInstance();
	    byte[] keyBytes = new byte[mp.getSecretKeyLength()];
	    mp.init(1, keyBytes);
	    p.put(MgramConstants.MESSAGE_PROTECTION, mp);
	  } 
	  catch (Exception e)
	  {
	    throw new EAssertFailure(e); // should never occurr
	  }
	  try 
	  {
	    // get decryption MessageProtection (mode 2)
	    mp = AbstractCipherSuite.getNewMessageProtectionInstance();
	    byte[] keyBytes = new byte[mp.getSecretKeyLength()];
	    mp.init(2, keyBytes);
	    p.put(MgramConstants.DECRYPT_MESSAGE_PROTECTION, mp);
	  } 
	  catch (Exception e) 
	  {
	    throw new EAssertFailure(e); // should never occurr
	  }
	  converter.initializeConverter(p);
	  m_converters.put( key, converter );
	}	
	
	return converter.unserialize( is, tteTTLConvert );
  }
  


  /**
   * serialize an mgram to the output stream
   * @param os The output stream
   * @param m The mgram
   * @param tteTTLConvert set tte to milliseconds  if tteTTLConvert true, set ttl to milliseconds if tteTTLConvert is true (ignore input is already in millisec
   * @throws EAssertFailure If the message does not match the current version
   */
  public void serialize( OutputStream os, IMgram m, boolean tteTTLConvert  ) throws IOException
  {
  	// Only version 26 mgrams can be written. Any other version throws EAssertFailure.
  	byte version = m.getVersion();
  	
  	if( version == MgramConverter.VERSION )
  	{
  		m_currentSerializeConverter.serialize(os, m, tteTTLConvert);
  		return;
  	}
  	throw new EAssertFailure( "SonicMQ can only serialize mgrams of the current version to the log or database" );
  }



}
