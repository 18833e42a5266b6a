/*
 * Unchecked CSException subtype for an access failure. Each constructor passes its arguments
 * unchanged to CSException.
 */
package com.lansadex.content.service.api;

public class CSSecurityException extends CSException {
	public CSSecurityException() {
		super();
	}
	public CSSecurityException(String mesg) {
		super(mesg);
	}
	public CSSecurityException(String mesg, Exception e) {
		super(mesg, e);
	}
	public CSSecurityException(Exception e) {
		super(e);
	}
}
