/*
 * Holds what was observed about one verified signature and checks it against a Signature policy
 * action. The constructor records the certificate, the token reference model, the signed element
 * QNames and the algorithm URIs. validate then compares these, step by step, with what the policy
 * requires. It stops at the first algorithm, token reference or certificate mismatch. Missing
 * signed parts are reported through the ValidationStatus passed to validate and through a flag
 * that is only ever cleared.
 */
package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.policy.WSSPUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SignatureResult extends EncryptionSignatureResult {
	private final static String delimiter = ",";
	private final X509Certificate m_signingCert;
	private final Vector m_signedElementQnames;
	/**
	 * Stays null when the constructor's string does not parse as a URI, and validate treats null
	 * as a mismatch against any policy value.
	 */
	private URI m_algSignatureURI = null;
	private URI m_algCanonicalizationURI = null;
	
    public SignatureResult( Element elem, X509Certificate certificate,
    	String tokenRefModel, Vector elemQnames,
    	String algSignature, String algCanonicalization) {
    	m_element = elem;
        m_signingCert = certificate;
        m_tokenRefModel = tokenRefModel;
        m_signedElementQnames = elemQnames;
        // A URISyntaxException is swallowed so construction still succeeds, leaving the field
        // null.
        try {
        	m_algSignatureURI = new URI(algSignature);
        } catch (URISyntaxException e) {
        	
        }
        try {
        	m_algCanonicalizationURI = new URI(algCanonicalization);
        } catch (URISyntaxException e) {
        	
        }
        // The debug text is built only when policy debugging is on, so the QName loop costs
        // nothing otherwise.
        if( DebugObjects.getPolicyDebug().getDebug()) {
        	StringBuffer sb = new StringBuffer("SignatureInfo.init: sigature alg uri = ");
        	sb.append(m_algSignatureURI);
        	sb.append( ", canonical alg uri = ");
        	sb.append( m_algCanonicalizationURI);
        	sb.append(", signed messgar part(s) = ");
        	if(m_signedElementQnames != null && !m_signedElementQnames.isEmpty()) {
        		for(int i=0; i<m_signedElementQnames.size(); i++)
        			sb.append( (QName)m_signedElementQnames.get(i));
        	}
        	DebugObjects.getPolicyDebug().debug(sb.toString());
        }
    }
    
    /**
     * True when no certificate was supplied; ProcessingResult.getSigners uses this to skip such
     * signatures.
     */
    public boolean isUTSigned() {
    	return m_signingCert == null;
    }

	public X509Certificate getCertificate() {
		return m_signingCert;
	}
	public Vector getSignedElementQnames() {
		return m_signedElementQnames;
	}
	

	/**
	 * Starts true and is set false by every setError call but never reset. validate returns it, so
	 * one failed required part fails the whole result even while later parts are still checked.
	 */
	private boolean allRequiredPartsSigned = true;
	
	/**
	 * A null status is tolerated; the failure is then recorded only in the flag.
	 */
	private void setError(String err) {
		if( m_status != null)
			m_status.setError(err);
		allRequiredPartsSigned = false;
	}
	private void addSignedPart(QName part) {
		if( m_status != null)
			m_status.addMessagePart(part);
	}

	/**
	 * validate a signature result against a signature action.
	 * Check the following:
	 * 1 canonicalization alg.
	 * 2 signature alg.
	 * 3 token reference model. 
	 * 4 required signature cert is presented
	 * 5 required message parts are signed
	 * @param sig
	 * @param mc
	 * @param status
	 * @return  true if all of the validation passed.
	 */
	public boolean validate(Signature sig, MessageContext mc, ValidationStatus status) {
		// Stored before any check so setError and addSignedPart report into this call's status.
		m_status = status;
		String policyAlg = null;
		URI policyAlgURI = null;

		//1
		policyAlg = sig.getAlgCanonicalization();
		// A null policy algorithm means the policy places no constraint, and the step is skipped.
		if( policyAlg != null) {
			DebugObjects.getPolicyDebug().debug("SignatureResult: Validating canonicalization alg against policy, expected " + policyAlg);
			try {
				policyAlgURI = new URI(policyAlg);
			} catch (URISyntaxException ex) {
				// shouldn't happen
				ex.printStackTrace();
				return false;
			}
			// Compared as URIs, so the values must match after parsing. For example, a
			// canonicalization URI that failed to parse in the constructor is null here and always
			// fails.
			if( m_algCanonicalizationURI == null || !m_algCanonicalizationURI.equals(policyAlgURI)) {
				DebugObjects.getPolicyDebug().debug("SignatureResult: Validation of canonicalization alg failed, found " + m_algCanonicalizationURI);
				setError("canonicalization algorithm not matched, expected " + policyAlgURI 
				  		 + ", found " + m_algCanonicalizationURI );
				return false;
			}
		}
		
		//2
		policyAlg = sig.getAlgSignature();
		if( policyAlg != null) {
			DebugObjects.getPolicyDebug().debug("SignatureResult: Validating signature alg against policy, expected " + policyAlg);
			try {
				policyAlgURI = new URI(policyAlg);
			} catch (URISyntaxException ex) {
				// shouldn't happen
				ex.printStackTrace();
				return false;
			}
			if( m_algSignatureURI == null || !m_algSignatureURI.equals(policyAlgURI)) {
				DebugObjects.getPolicyDebug().debug("SignatureResult: Validation of signature alg failed, found " + m_algSignatureURI);
				setError("signature algorithm not matched, expected " + policyAlgURI
						 + ", found " + m_algSignatureURI );
				return false;
			}
		}
		
		//3
		if( !validateTokenReference(sig, mc) )
			return false;
		
		/*
		 * The signing cert is validated by its issuer and subject name only.
		 */
		//4
		List requiredTokens = sig.getTokenList();
		// Only the first required token is examined; any further entries in the list are ignored.
		if( requiredTokens != null && !requiredTokens.isEmpty()) { 
			DebugObjects.getPolicyDebug().debug("SignatureResult: Validating cert against policy...");
			SupportingToken sta = (SupportingToken)requiredTokens.get(0);
			
			// An unsupported token type fails without calling setError, so the status carries no
			// message for this case.
			if( !sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_X509V3)) {
				DebugObjects.getPolicyDebug().debug("SignatureResult: Security token type required for signature not supported, found " + sta.getTokenType());
				return false;
			}
			
			String requiredIssuer = sta.getTokenIssuer();
			if( requiredIssuer != null) {
				DebugObjects.getPolicyDebug().debug("SignatureResult: Validating cert issuer against by policy, expected " + requiredIssuer);
				X500Principal requiredIssuerX500Principal = new X500Principal(requiredIssuer);
				// The policy issuer string is turned into an X500Principal and compared with the
				// certificate's issuer principal, not as raw text.
				if( !requiredIssuerX500Principal.equals(m_signingCert.getIssuerX500Principal()) ) {
					DebugObjects.getPolicyDebug().debug("SignatureResult: Validation of cert issuer failed, found " + m_signingCert.getIssuerX500Principal());
					return false;
				}
			}
			
			if( sta.getSubjectName() != null ) {
				DebugObjects.getPolicyDebug().debug("SignatureResult: Validating the subject name match, match type = "
					   			 + sta.getSubjectNameMatchType() + ", expected subject = " + sta.getSubjectName());
				
				// Only the CN value of the subject is matched. A subject of "O=Org, CN=Svc" gives
				// "Svc", compared under the policy's match type.
				if( !WSSPUtils.match(sta.getSubjectNameMatchType(), sta.getSubjectName(), 
						parseCN(m_signingCert.getSubjectDN().getName()))) {
					DebugObjects.getPolicyDebug().debug("SignatureResult: Validation of subject name failed, found " + parseCN(m_signingCert.getSubjectDN().getName()));
						return false;
				}
					
			}
		}
		
		//5
		DebugObjects.getPolicyDebug().debug("SignatureResult: Validating all required message part(s) are signed...");
		
		// a list of parts that are requried to be signed.
		QName requiredParts[] = sig.getPartsAsQNames();
		
		// A null parts array means no parts are required, and the method returns the flag, still
		// true.
		if( requiredParts != null ) {
			
			for( int i=0; i<requiredParts.length; i++) {
				QName requiredPart = requiredParts[i];
				DebugObjects.getPolicyDebug().debug("SignatureResult: required message part = " + requiredPart);
				boolean found = false;
				// Linear scan of the signed QNames; the first equal one records the part as signed
				// and ends the search.
				for( int j=0; j<m_signedElementQnames.size(); j++) {
					QName signedPart = (QName)m_signedElementQnames.get(j);
					DebugObjects.getPolicyDebug().debug("SignatureResult: signed message part = " + signedPart);
					found = requiredPart.equals(signedPart); 
					if( found ) {
						addSignedPart(requiredPart);
						break;
					}
				}
				
				// A required part with no matching signed QName is handled by policy version.
				// SP2002 fails at once; otherwise the part only fails if it is present in the
				// document.
				if( !found ) { 
					
					// WS-Policy 2002: any unsigned required part fails
					if( sig.isSP2002()) {
						String err = "required message part not signed: " + requiredPart;
						setError(err);
						DebugObjects.getPolicyDebug().debug("SignatureResult:" + err);
						return false;
					}

					// otherwise an unsigned required part is tolerated only if it is absent from the document
					NodeList nodes = m_element.getOwnerDocument().getElementsByTagNameNS(requiredPart.getNamespaceURI(), requiredPart.getLocalPart());
					
					// The part is searched by namespace and local name across the whole owner
					// document of the signature element.
					if( nodes.getLength() != 0 ) {
						String err =  "required signed part found in message but not signed: " + requiredPart;  
						setError(err);
						DebugObjects.getPolicyDebug().debug("SignatureResult:" + err);
						// continue to check the rest of the parts
					}
					else {
						// not being signed, not present in the document, pass
						addSignedPart(requiredPart);
						DebugObjects.getPolicyDebug().debug("SignatureResult: required signed part not found in message: " + requiredPart);
					}

				}
				else {
					DebugObjects.getPolicyDebug().debug("SignatureResult: required signed part found: " + requiredPart);
				}
			} 
		}

		// Reaches here only if the algorithm, token reference and certificate checks passed. The
		// result is false if any required part was present but unsigned.
		return allRequiredPartsSigned;
	}
	
    /**
     * Splits the DN on commas, trims each piece and returns the text after the first piece
     * starting with "CN=". For example, "CN=Alice, O=Org" gives "Alice". The prefix test is
     * case-sensitive. Null input or no CN gives null.
     */
    private static String parseCN(String rdn) {
        if (rdn == null) {
            return null;
        }

        StringTokenizer tknizer = new StringTokenizer(rdn, delimiter, false);
        while (tknizer.hasMoreElements()) {
            String token = (String) tknizer.nextElement();
            token = token.trim();
            if (token.startsWith("CN=")) {
                return token.substring(3, token.length());
            }
        }
        return null;
    }

}
