/*
 * Unchecked CSException subtype for a name clash. Each of its constructors passes its arguments
 * unchanged to the matching CSException constructor.
 */
package com.lansadex.content.service.api;

public class CSDuplicateNameException extends CSException {
	public CSDuplicateNameException() {
		super();
	}
	public CSDuplicateNameException(String mesg) {
		super(mesg);
	}
	public CSDuplicateNameException(String mesg, Exception e) {
		super(mesg, e);
	}
	public CSDuplicateNameException(Exception e) {
		super(e);
	}
}
