package com.lansadex.content.service.api;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;

/**
 * Same as ContentException but doesn't hold a reference to the original
 * exception, so all exceptions in the Content Service API can be Hessian
 * serialized correctly.
 * 
 */
public class CSException extends RuntimeException {
	/**
	 * Only the class name and stack trace of the cause are kept, not the exception itself, so this
	 * stays serializable.
	 */
	private String rootCauseException;

	private StackTraceElement[] rootCauseTrace;
	
	private String userMessage = null;

	public CSException() {
		super();
	}

	public CSException(String mesg) {
		super(mesg);
	}

	/**
	 * The given message is kept, and the cause adds its class name, trace and any user message.
	 */
	public CSException(String mesg, Exception e) {
		super(mesg);
		initFromException(e);
	}

	/**
	 * The message is the cause's toString, which includes its class name and message.
	 */
	public CSException(Exception e) {
		super(e.toString());
		initFromException(e);
	}

	private void initFromException(Exception e) {
		rootCauseException = e.getClass().toString();
		rootCauseTrace = e.getStackTrace();
		
		// A user message is copied only when the cause is a ContentException or
		// ContentRuntimeException that reports one; otherwise it stays null.
		if (e instanceof ContentException) {
			if (((ContentException) e).hasUserMessage()) {
				userMessage = ((ContentException) e).getMessage();
			}
		} else if (e instanceof ContentRuntimeException) {
			if (((ContentRuntimeException) e).hasUserMessage()){
				userMessage = ((ContentRuntimeException) e).getMessage();			
			}
		}
	}

	public String getRootCauseException() {
		return rootCauseException;
	}

	public StackTraceElement[] getRootCauseTrace() {
		return rootCauseTrace;
	}

	/**
	 * Gets a message that is suitable for display to the end user.
	 */
	public String getUserMessage() {
		return userMessage;
	}
}
