/*
 * Unchecked CSException subtype for an object that cannot be found. Each constructor passes its
 * arguments unchanged to CSException.
 */
package com.lansadex.content.service.api;

public class CSObjectNotFoundException extends CSException {
	public CSObjectNotFoundException() {
		super();
	}
	public CSObjectNotFoundException(String mesg) {
		super(mesg);
	}
	public CSObjectNotFoundException(String mesg, Exception e) {
		super(mesg, e);
	}
	public CSObjectNotFoundException(Exception e) {
		super(e);
	}
}
