/*
 * Collects the per-actor security results for one processing pass and pulls out the names they
 * carry. The results vector can mix entry types. Each getter filters it by type and gathers one
 * string per matching entry.
 */
package com.bradetec.ws.security.processingresult;

import java.util.Vector;

public class ProcessingResult {
	
	private String actor;
	
	private Vector results;
	
	public ProcessingResult(String actor, Vector wsResults) { 
		this.actor = actor;
		this.results = wsResults;
	}
	
	public String getActor() {
		return this.actor;
	}
	
	/**
	 * Collects the username of each SupportingTokenResult in list order. Returns null rather than
	 * an empty array when there are no results or none match.
	 */
	public String[] getUsernames() {
		if( results == null || results.isEmpty() )	// no results at all
			return null;
		Vector usernames = new Vector();
		for( int i=0; i<results.size(); i++) {
			if(results.get(i) instanceof SupportingTokenResult)
				usernames.add( ((SupportingTokenResult)results.get(i)).getUsername() );
		}
		return retrieveStringArray(usernames);
	}
	
	/**
	 * Only signatures that carry a certificate are counted, since isUTSigned is true exactly when
	 * the certificate is null. Skipping those also avoids calling getCertificate on a null. Each
	 * signer is the subject DN string from X500Principal.getName.
	 */
	public String[] getSigners() {
		if( results == null || results.isEmpty() )	// no results at all
			return null;
		Vector signers = new Vector();
		for( int i=0; i<results.size(); i++) {
			if(results.get(i) instanceof SignatureResult && !((SignatureResult)results.get(i)).isUTSigned())
				signers.add(((SignatureResult)results.get(i)).getCertificate().getSubjectX500Principal().getName());
		}
		return retrieveStringArray(signers);
	}
	
	/**
	 * Empty input gives null, so both getters report "nothing found" as null, never as a
	 * zero-length array.
	 */
	private String[] retrieveStringArray(Vector names) {
		if( names.isEmpty() )
			return null;
		String[] array = new String[names.size()];
		names.copyInto(array);
		return array;
	}

}
