/*
 * Records how the current message travelled and checks that against a TransportBinding policy
 * action. The constructor fixes the protocol from the inbound or outbound URL and reads the
 * negotiated cipher suite from a message context property. validate runs the action, token and
 * protocol checks, then an optional suite comparison. It keeps the last failure text for
 * getStatus.
 */
package com.bradetec.ws.security.processingresult;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.SonicAlgorithmSuiteUtils;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.wsp.PolicyException;

import org.apache.axis.MessageContext;
import org.apache.ws.security.policy.model.AlgorithmSuite;

public class TransportBindingResult {
	
	/**
	 * Standardized suite name mapped from the message context cipher suite; it stays null when the
	 * property is absent.
	 */
	private String m_algorithmSuiteUsed_standardized = null;
	private String m_protocol = null;

	public TransportBindingResult(MessageContext mc) throws PolicyException {
		DebugObjects.getHandlerDebug().debug("TransportBindingResult: checking message context for properties");
		
		String inboundUrl;
		// The inbound URL takes precedence. The outbound transport URL is used only when there is
		// no inbound one, and with neither, construction fails, so m_protocol is always set on a
		// built object.
		if( (inboundUrl = HandlerUtils.evaluateInboundHandlerURL(mc)) != null) {
			populateProtocol(inboundUrl);			
		}
		else {
			String outboundUrl = null;
			if( (outboundUrl = HandlerUtils.evaluateOutboundTransportURL(mc)) != null) {
				populateProtocol(outboundUrl);			
			}
			else {
				throw new PolicyException("Unable to determine the actual protocol that the current message uses.");
			}
		}

		// MessageContext property
		String cipherSuiteUsed = (String)mc.getProperty("X-HTTPS-WS-BindingCipherSuite");
		// Without this property the suite name stays null, which fails checkAlgorithmSuite
		// whenever suite checking is enabled.
		if( cipherSuiteUsed != null ) {
			m_algorithmSuiteUsed_standardized = SonicAlgorithmSuiteUtils.getWSAlgorithmSuiteName(cipherSuiteUsed);
		}

	}
	
	private void populateProtocol(String url) {
			// Any URL not recognised as HTTPS is treated as plain HTTP.
			if( HttpHelper.isHttps(url) ) {
				m_protocol = "https";
			}
			else {
				m_protocol = "http";
			}
		
	}
	
	
	/**
	 * Each check returns null to mean "passed, continue" and FALSE to mean "failed, stop". The
	 * first non-null result becomes the answer.
	 */
	public boolean validate(TransportBindingAction transport) {
		
		// do some minimal validation on transport to make sure it is properly initialized
		Boolean transportStatus = checkAction(transport);
		if(transportStatus != null) return transportStatus;
		
		try {
			// 1) make sure the expected token is available
			Boolean tokenStatus = checkTransportToken(transport);
			if(tokenStatus != null) return tokenStatus;

			// 2) validate the algorithm suites if suite checking is turned on
			if (HttpHelper.ENABLE_TRANSPORTBINDING_SUITE_CHECKING == false) return true;
			
			AlgorithmSuite expectedSuite = transport.getAlgorithmSuite();
			String expectedStandardSuiteName = SonicAlgorithmSuiteUtils.getAlgorithmSuiteName(expectedSuite);
			Boolean suiteStatus = checkAlgorithmSuite(expectedStandardSuiteName);
			// A null from the suite check means the names matched.
			if(suiteStatus == null) return true;
			else return suiteStatus;
		}
		catch(PolicyException e) {
			// A PolicyException raised inside the block is kept as the status message and turns
			// into a plain false result.
			setStatus( e.getMessage());
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
		}
		
	}
	
	/**
	 * Both names must be known. A null on either side fails, since the match cannot be verified.
	 */
	private Boolean checkAlgorithmSuite(String expectedStandardSuiteName) {
		
		if ( m_algorithmSuiteUsed_standardized == null || expectedStandardSuiteName == null) 
		{
			setStatus("TransportBindingResult: TransportBinding unable to verify suite " +
					"suite used = " + m_algorithmSuiteUsed_standardized +
					" suite expected = " + expectedStandardSuiteName);
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
			
		}
		
		
		// to be safe, do a case-insensitive compare
		if ( ! m_algorithmSuiteUsed_standardized.equalsIgnoreCase(expectedStandardSuiteName) )
		{
			setStatus("TransportBindingResult: TransportBinding AlgorithmSuite mismatch " +
					" suite used = " + m_algorithmSuiteUsed_standardized +
					" suite expected = " + expectedStandardSuiteName);
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
			
		}
		return null;
	
	}
	
	/**
	 * The policy must define both a TransportToken and an HttpsToken, and the message must have
	 * arrived over HTTPS. Each missing piece sets its own status message.
	 */
	private Boolean checkTransportToken(TransportBindingAction transport) {
		TransportToken transportToken = transport.getTransportToken();
		if (transportToken == null)
		{
			setStatus("TransportBindingResult: TransportBinding to find associated " +
					"TokenToken, policy not correctly defined.");
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
		}
		
		HttpsToken httpsToken = transport.getHttpsTokenToken();
		if (httpsToken == null)
		{
			setStatus("TransportBindingResult: TransportBinding to find associated " +
					"HttpsToken");
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
		}
		

		if(!m_protocol.equalsIgnoreCase("https"))
		{
			setStatus("TransportBindingResult: TransportBinding requires HTTPS, configuration " +
					"trying to use HTTP instead");
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
		}
		return null;
	}
	
	private Boolean checkAction(TransportBindingAction transport) {
		// A null action or one whose token type is not the TransportBinding QName fails before any
		// other check.
		if(transport == null || ! transport.getTokenType().equals(WSSPConstants.QN_TRANSPORT_BINDING)) {
			setStatus("TransportBindingResult: TransportBinding unable to validate undefined " +
					"TransportBinding action");
			DebugObjects.getHandlerDebug().debug(getStatus());
			return false;
		}
		return null;
	}

	/**
	 * Holds only the most recent failure message, since each setStatus overwrites it; it is null
	 * until a check fails.
	 */
	private String m_status = null;
	public void setStatus(String err) {
		 m_status = err;
	}
	public String getStatus() { return m_status; }

}
