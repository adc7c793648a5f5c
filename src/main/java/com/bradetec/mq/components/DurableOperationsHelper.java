package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mq.common.runtime.BrokerNotActiveException;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.MFDurableOperationException;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConverter;
import progress.message.msg.MgramFactory;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.SessionConfig;

/**
 * Helper class to implement JMS Durable Subscription Operations 
 * 
 */
class DurableOperationsHelper
{
    
    private static IComponentContext s_mfContext;
    private static BrokerComponent s_component;
    private static IMessageProtection s_mp = null;
    
    /**
     * Initialization method
     * 
     * @param mfContext the component context
     */
    static synchronized void init(IComponentContext mfContext)
    {
        s_component = BrokerComponent.getBrokerComponent();
        s_mfContext = mfContext;
        // s_mp is only created when QOP security is enabled. If creation fails, the error is
        // logged and s_mp stays null, so getMessage() then returns secure messages without
        // decrypting them.
        if (Config.ENABLE_QOPSECURITY) {
            try {
            	s_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
            } catch (Exception e) {
                    s_mfContext.logMessage(prAccessor.getString("TRACE_FOLLOWS"),
                                                e,
                                                1); 
            }
        }
    };
    
    /**
     * Component shutdown method
     */
    static synchronized void destroy()
    {
        // s_mp is left as it is, so a later init() without QOP security keeps the earlier
        // instance.
        s_component = null;
        s_mfContext = null;
    }

    
    /**
     * Creates a new browse token from IDurableSubscriptionData.
     *
     * @param dsd the DurableSubscriptionData.
     * @param isLocal a Boolean indicating if the browse token is local.
     * @return the new IBrowseToken.
     * @throws MFException 
     */
    
    public static IBrowseToken createDurableBrowseTokenFromDSD (
                             IDurableSubscriptionData dsd, 
                             Boolean isLocal) throws MFException
    {
    	// Every public entry point checks component state and broker activity before looking at
    	// its arguments, so an inactive broker is reported ahead of a bad argument. After
    	// destroy() s_component is null and these calls throw NullPointerException.
    	s_component.validateState((short) 3);
    	s_component.validateBrokerActive();

        
        // validate the input parameters
        validateIDurableSubscriptionData(dsd);
	    if (isLocal == null) throw new IllegalArgumentException ("Invalid Boolean");
        
	    return createDurableBrowseToken(
	    		dsd.getUser(),
	    		dsd.getClientID(),
	    		dsd.getSubscriptionName(),
	    		new Boolean(dsd.isConnectionConsumer()),
	    		isLocal);
    }

    /**
     * Creates a new browse token.
     *
     * @param userId the user - can be null.
     * @param jmsClientId the JMS Client ID - can be null.
     * @param uniqueName the unique name used by a JMS consumer - cannot be null.
     * @param isConnectionConsumer Boolean flag indicating of the consumer is a JMS Connection consumer (<code>true</code> or a JMS Session consumer.
     * @param isLocal a flag indicating if the browse token in the local domain or network.
     * @return new IBrowseToken.
     * @throws MFException
     */
    public static IBrowseToken createDurableBrowseToken( 
                                String userId, 
                                String jmsClientId,
                                String uniqueName,
                                Boolean isConnectionConsumer,
                                Boolean isLocal) throws MFException
    {
     	// check the inputs and assign default values when needed 
    	userId = configUserIdToEmpty(userId);
	    // A null JMS client ID becomes "", so null and "" yield the same app ID.
	    if (jmsClientId == null) jmsClientId = "";
	    validateName(uniqueName);
	    if (isConnectionConsumer == null) throw new IllegalArgumentException ("Invalid isConnectionConsumer parameter");
	    if (isLocal == null) throw new IllegalArgumentException ("Invalid isLocal parameter");
	    
	    // The app ID and client ID are derived exactly as in createDurableMessageHeaderToken(), so
	    // browse tokens and header tokens built from the same user, client ID, name and consumer
	    // kind address the same subscription.
	    String appId = SessionConfig.createDurableAppid(
	    		jmsClientId,
	    		uniqueName,
	    		isConnectionConsumer.booleanValue());
	    
	    long clientId = AddrUtil.stringToClientId(userId, appId);
	    
	    IBrowseToken result = null;
	    
	    try {
	        // The token pairs the derived client ID with whatever reserveBrowser() returns.
	        // closeBrowser() is what releases that reservation.
	        result = RuntimeDataFactory.createBrowseToken(clientId, 
                  AgentRegistrar.getAgentRegistrar().getDurableManager().
                  reserveBrowser(clientId, isLocal.booleanValue()));
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
	    
	    return result;
    }
    
    /**
     * Gets messages from a browse token.
     *
     * @param ibt the IBrowseToken to get the messages from.
     * @param maxMessages the number of messages to return.
     * @return messages array of messages in the form of IMessageHeader
     * @throws MFException 
     */
    public static ArrayList getBrowseMessages(IBrowseToken ibt, Integer maxMessages)
    throws MFException
    {
    	validateComponentAndBrowserToken(ibt);
    	
	    // maxMessages must be at least 1. Null, 0 and negative values are rejected before the
	    // durable manager is called.
	    if (maxMessages == null || maxMessages.intValue() < 1) 
	    	throw new IllegalArgumentException ("Invalid Integer");
	    
	    Collection messages = null;
	    
	    try {
	    	long clientId = RuntimeDataFactory.getBrowseTokenClientId(ibt);
	    	String tracking = RuntimeDataFactory.getBrowseTokenTracking(ibt);
	    	messages = AgentRegistrar.getAgentRegistrar().getDurableManager().
	            browse(clientId, tracking, maxMessages.intValue());
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }

        // convert collection to a List of IMessageHeaders
	    ArrayList result = null;
	    
        // A null collection from browse() yields a null result, while an empty collection yields
        // an empty list. Callers must handle both.
        if (messages != null) {
            
            Iterator iter = messages.iterator();
            result = new ArrayList();
            
	        while (iter.hasNext()) {
	        	// Each element must be an IDurableHeaderInfo. This conversion runs outside the
	        	// try, so a failure here is not wrapped in MFException.
	        	IDurableHeaderInfo info = (IDurableHeaderInfo) iter.next();
	        	result.add(RuntimeDataFactory.createMessageHeaderFromDurableHeader(info));
	        }
        }


	    return result;
    
    }
    
    /**
     * Trims messages from the durable subscription of the supplied browse token.
     *
     * @param ibt the IBrowseToken to action the trim against.
     * @param dateTime the trim time; values less than -1 are rejected.
     * @throws MFException 
     */
    public static void trimMessages(IBrowseToken ibt, Long dateTime)
    throws MFException
    {
    	validateComponentAndBrowserToken(ibt);
    	
	    // -1 is accepted as a trim time; only values below -1 are rejected.
	    if (dateTime.longValue() < -1) 
	    	throw new IllegalArgumentException ("Invalid Integer");
	    
	    try {
	    	long clientId = RuntimeDataFactory.getBrowseTokenClientId(ibt);
	        AgentRegistrar.getAgentRegistrar().getDurableManager().
				trimMessages(clientId, dateTime.longValue());
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
    }

	/**
	 * Validates the state of the broker, and the supplied {@link IBrowseToken}.
	 * 
	 * @param ibt the browse token to validate
	 * @throws BrokerNotActiveException
	 */
	private static void validateComponentAndBrowserToken(IBrowseToken ibt)
		throws BrokerNotActiveException {
		
		s_component.validateState((short) 3);
    	s_component.validateBrokerActive();
   
    	if (ibt == null) throw new IllegalArgumentException ("Invalid IBrowseToken");
	}

	/**
	 * Sets the browser inactivity timeout.
	 * 
	 * @param bt {@link IBrowseToken} to update
	 * @param seconds the new timeout in seconds
	 * @throws MFException
	 */
	public static void setBrowseInactiveTimeout(IBrowseToken bt, Integer seconds)
		throws MFException {
		s_component.validateState((short) 3);
    	s_component.validateBrokerActive();

		try {
			String tracking = RuntimeDataFactory.getBrowseTokenTracking(bt);
			long clientId = RuntimeDataFactory.getBrowseTokenClientId(bt);
	    	// Seconds are converted to milliseconds, e.g. 30 -> 30000. The product is an int, so
	    	// it only holds for inputs up to 2147483 seconds.
	    	AgentRegistrar.getAgentRegistrar().getDurableManager().
				setBrowserInactivityTimeout(tracking, clientId, seconds.intValue() * 1000);
		} catch (EDurableOperationException e) {
			throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
		} // end of try-catch
	}	    
    /**
     * Gets message from a msg header token.
     *
     * @param ht the IMessageHeaderToken to unqiuely identify the message.
     * @return a message as an IMessage
     * @throws MFException 
     */
    public static IMessage getMessage(IMessageHeaderToken ht) 
    throws MFException
	{
		validateComponentAndMessageHeaderToken(ht);
		IMgram reply = null;
		byte[] result = null;
		
	    try {
	        String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
	        String originationBroker = RuntimeDataFactory.getMHTOriginationBroker(ht);
	        long clientId = RuntimeDataFactory.getMHTClientId(ht);
	        reply = AgentRegistrar.getAgentRegistrar().getDurableManager().
	        getMgram(jmsMessageID, clientId, originationBroker);
	        // Decryption happens only when init() produced a message protection instance. An
	        // encrypted body is decrypted with the message key first; the mgram is then marked
	        // non-secure before it is serialised.
	        if (s_mp != null ) {
	    		if (reply.isSecure ()) {
	    			if (reply.getBrokerHandle().isEncrypted()) {
	    				reply.getBrokerHandle().decryptMessageWithMessageKey(s_mp);
	    			}
	    			reply.setMgramNonSecure ();
	    		}
	    	}
	        // serialise the IMgram into an IMessage
	        IMgramConverter converter = MgramFactory.getMgramConverter(MgramConverter.VERSION);
	        ByteArrayOutputStream boas = new ByteArrayOutputStream();
			converter.deliver(reply, boas);
			// The serialised bytes, not the IMgram, are what the returned IMessage is built from.
			result = boas.toByteArray();
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
	    
	    return RuntimeDataFactory.createBrowseMessage(result);
	}
    
    /**
     * Removes a message (from its durable subscription).
     *
     * @param ht the IMessageHeaderToken that uniquely identifies a message.
     * @throws MFException 
     */
    public static void removeMessage(IMessageHeaderToken ht) 
    throws MFException
	{
		validateComponentAndMessageHeaderToken(ht);
	    // These token reads sit outside the try, so their exceptions are not converted to
	    // MFException.
	    String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
	    String originationBroker = RuntimeDataFactory.getMHTOriginationBroker(ht);
	    long clientId = RuntimeDataFactory.getMHTClientId(ht);
	    try {
	        AgentRegistrar.getAgentRegistrar().getDurableManager().
	        remove(jmsMessageID, clientId, originationBroker);
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
	}
    
    /**
     * Checks if a message is present under this unique header token.
     *
     * @param ht the IMessageHeaderToken that uniquely identifies a message.
     * @return the IMessageHeader describing the message which the header
     * token identifies.
     * @throws MFException 
     */
    public static IMessageHeader searchMessage(IMessageHeaderToken ht)
    throws MFException
	{
		validateComponentAndMessageHeaderToken(ht);
		
	    IDurableHeaderInfo reply = null;
	    String jmsMessageID = RuntimeDataFactory.getMHTJMSMessageID(ht);
	    String originationBroker = RuntimeDataFactory.getMHTOriginationBroker(ht);
	    long clientId = RuntimeDataFactory.getMHTClientId(ht);
	    
	    try {
	        reply = AgentRegistrar.getAgentRegistrar().getDurableManager().
	        search(jmsMessageID, clientId, originationBroker);
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
	    
	    // The header is converted from whatever search() returned.
	    return RuntimeDataFactory.createMessageHeaderFromDurableHeader(reply);
	}
	
	/**
	 * Confirms the validity of the supplied component and message header token.
	 * 
	 * @param ht the message header token to validate
	 * @throws BrokerNotActiveException
	 */
	private static void validateComponentAndMessageHeaderToken(IMessageHeaderToken ht)
		throws BrokerNotActiveException {
		// Same ordering as the browse token check: component state and broker activity first, then
		// the null token.
		s_component.validateState((short) 3);
    	s_component.validateBrokerActive();

    	if (ht == null) throw new IllegalArgumentException ("Invalid IMessageHeaderToken");
	}
    
    /**
     * Creates a new message header token.
     *
     * @param userId the user - can be null.
     * @param jmsClientId the JMS Client ID - can be null.
     * @param uniqueName the unique name used by a JMS consumer - cannot be null.
     * @param isConnectionConsumer Boolean flag indicating if the consumer is a JMS Connection consumer (<code>true</code>) or a JMS Session consumer.
     * @param messageId the message ID - cannot be null.
     * @return IMessageHeaderToken the message header token
     * @throws MFException 
     */
    public static IMessageHeaderToken createDurableMessageHeaderToken(
                                String userId,
                                String jmsClientId,
                                String uniqueName,
                                Boolean isConnectionConsumer, 
                                String messageId) throws MFException
    {
    	
     	// check the inputs and assign default values when needed.
    	userId = configUserIdToEmpty(userId);
    	validateName(uniqueName);
	    if (jmsClientId == null) jmsClientId = "";
	    if (isConnectionConsumer == null) throw new IllegalArgumentException ("Invalid isConnectionConsumer");
	    if (messageId == null) throw new IllegalArgumentException ("Invalid messageId");
	    // A leading "ID:" is stripped before the token is built, e.g. "ID:abc" -> "abc". Without
	    // the prefix the ID is used unchanged.
	    if (messageId.startsWith("ID:")) 
	    	messageId = messageId.substring(3);
	    
	    String appId = SessionConfig.createDurableAppid(jmsClientId, uniqueName,
	    		isConnectionConsumer.booleanValue());
	    
	    long clientId = AddrUtil.stringToClientId(userId, appId);
	    
	    return RuntimeDataFactory.createMessageHeaderToken(messageId, clientId, null);
	}
	
	/**
	 * Confirms that a valid name has been supplied for the durable subscription
	 * @param uniqueName
	 */
	private static void validateName(String uniqueName) {
	    if (uniqueName == null)
	    	throw new IllegalArgumentException ("Invalid name");
	}
	
	/**
	 * Confirms the validity of the supplied component state and returns
	 * a valid user ID
	 * 
	 * @param userId
	 * @return the user ID, or an empty string if none was supplied
	 * @throws BrokerNotActiveException
	 */
	private static String configUserIdToEmpty(String userId)
		throws BrokerNotActiveException {
		// Despite the name, this also performs the component state and broker activity checks.
		return validateStateBrokerUser(userId);
	}
	
	/**
	 * Creates a new message header token from IDurableSubscriptionData.
	 *
	 * @param dsd the IDurableSubscriptionData.
	 * @param messageId the message ID.
	 * @return the new IMessageHeaderToken
	 * @throws MFException 
	 */
	
	public static IMessageHeaderToken createDurableMessageHeaderTokenDSD (
	                             IDurableSubscriptionData dsd, 
	                             String messageId) throws MFException
	{
	    // validate the input parameters
	    validateIDurableSubscriptionData(dsd);
	    // No state check happens here; createDurableMessageHeaderToken() performs it through
	    // configUserIdToEmpty().
	    if (messageId == null) throw new IllegalArgumentException ("Invalid String");
	    
	    return createDurableMessageHeaderToken(
	    		dsd.getUser(),
	    		dsd.getClientID() ,
	    		dsd.getSubscriptionName() ,
	    		new Boolean(dsd.isConnectionConsumer()) ,
	    		messageId);
	}
	
	/**
	 * Validates the supplied {@link IDurableSubscriptionData}.
	 * 
	 * @param dsd
	 */
	private static void validateIDurableSubscriptionData(IDurableSubscriptionData dsd) {
	    if (dsd == null) throw new IllegalArgumentException ("Invalid IDurableSubscriptionData");
	}
	
	/**
     * Closes the browser associated with the supplied {@link IBrowseToken}.
     * 
     * @param token the browser token.
     * @throws MFException 
     */
    public static void closeBrowser(IBrowseToken token) 
    throws MFException
	{
		// The token is not null-checked here. Tracking and client ID must match the values used
		// when the browser was reserved.
		s_component.validateState((short) 3);
    	s_component.validateBrokerActive();

	    try {
	        String tracking = RuntimeDataFactory.getBrowseTokenTracking(token);
	        long clientId = RuntimeDataFactory.getBrowseTokenClientId(token);
	        AgentRegistrar.getAgentRegistrar().getDurableManager().unreserveBrowser(tracking, clientId);
	    }
	    catch (EDurableOperationException e) {
	    	throw new MFDurableOperationException(e.getErrorCode(), e.getMessage());
	    }
	    catch (Exception e) {
	    	throw createMFException (e);
	    }
	}
    
    /**
     * Convenience method to create an <code>MFException</code> on behalf of
     * the supplied <code>Exception</code>.
     * 
     * @param e the exception to link
     * @return the new <code>MFException</code>
     */
    private static MFException createMFException(Exception e)
    {
        // The original message is copied and the exception linked, so callers keep both the text
        // and the cause.
        MFException mfe = new MFException (e.getMessage());
    	mfe.setLinkedException (e);
	    return mfe;
    }
    
    /**
     * Deletes a list of durable subscriptions.
     * 
     * @param user  User name associated with this subscription
     * @param durableSubscriptions the DurableSubscriptionData.
     * @throws MFException 
     */
    public static void deleteDurableSubscriptions (String user,
                                                   ArrayList durableSubscriptions) throws MFException
    { 
    	user = validateStateBrokerUser(user);
    	// User names are stored with '.' replaced by '$', e.g. "a.b" -> "a$b".
    	// getUsersWithDurableSubscriptions() reverses this.
    	if (user.indexOf(".") != -1)	// '.' is stored as '$'
    		user = user.replace('.', '$');
    	try {
            AgentRegistrar.getAgentRegistrar().deleteDurableSubscriptions (user,
                durableSubscriptions);
		}
		catch (Exception e) {
            // Unlike createMFException(), this MFException carries no message, only the linked
            // cause.
            MFException mfe = new MFException ();
            mfe.setLinkedException (e);
            throw mfe;
		} // end of try-catch
    }
    
 	private static String validateStateBrokerUser(String user)
		throws BrokerNotActiveException {
		
 	    // Shared by the user-based operations: state checks first, then null becomes "".
 	    s_component.validateState((short) 3);
    	s_component.validateBrokerActive();
    	if (user == null) user = "";
    	
 		return user;
	}
    
    /**
     * Gets a list of durable subscriptions. 
     * 
     * @param user the user (null if default).
     * @return the DurableSubscriptionData.
     * @throws MFException 
     */
    public static ArrayList getDurableSubscriptions (String user) throws MFException
    {
    	// These checks are outside the try, so their exceptions reach the caller as they are.
    	// Failures inside the try reach it as an MFException.
    	s_component.validateState((short) 3);
    	s_component.validateBrokerActive();
        try {
	            
	            if (user == null)
	                user = "";
            
    	    if (user.indexOf(".") != -1)	// '.' is stored as '$'
    	        user = user.replace('.', '$');

            
            return AgentRegistrar.getAgentRegistrar().getDurableSubscriptions(user);
            
        } catch (Exception e)
	        {
	        	throw createMFException (e);
	        } // end of try-catch
        
    }    
    
    /**
     * Gets the list of users that have durable subscriptions.
     *
     * @param prefix - filter the results by prefix - can be null.
     * @throws MFException
     */
    public static ArrayList getUsersWithDurableSubscriptions(String prefix)  throws MFException {
    	s_component.validateState((short) 3);
    	s_component.validateBrokerActive();
    	ArrayList al = AgentRegistrar.getAgentRegistrar().getUsersWithDurableSubscriptions(prefix == null ? null : prefix.replace('.', '$'));
		if (al == null) return al;

		// The loop walks a snapshot array because the list is changed while iterating. Converted
		// names are removed and re-added at the end, so their order changes, e.g. "a$b" -> "a.b".
		Object[] users = al.toArray();
		if ((users != null) && (users.length > 0)) {
        	// convert the $ sign back to regular . for viewing
        	for (int i = 0; i < users.length; i++) {
        		String s = (String) users[i];
        		if (s != null) {
        			if (s.indexOf("$") != -1) { // = -1, else not found, so no need to process
        				// remove() drops only the first equal entry.
        				al.remove(s);
	    				al.add(s.replace('$', '.'));
	    			}
	    		}
        	}
        }
	    return al;
    }
}
