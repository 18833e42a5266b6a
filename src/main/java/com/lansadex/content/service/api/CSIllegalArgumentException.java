/*
 * Unchecked CSException subtype for a bad argument. Each constructor passes its arguments
 * unchanged to CSException.
 */
package com.lansadex.content.service.api;

public class CSIllegalArgumentException extends CSException {
	public CSIllegalArgumentException() {
		super();
	}
	public CSIllegalArgumentException(String mesg) {
		super(mesg);
	}
	public CSIllegalArgumentException(String mesg, Exception e) {
		super(mesg, e);
	}
	public CSIllegalArgumentException(Exception e) {
		super(e);
	}
}
