package com.lansadex.content;

/**
 * This exception is a "super class" of all content runtime exceptions.
 */
public class ContentRuntimeException extends RuntimeException {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = -7982078761062888341L;
	/**
	 * Key to the string resource file to get language-specific message text.
	 */
	protected String reason = null;
	/**
	 * Parameter list for the message text.
	 */
	protected String[] params = null;

	/**
	 * Constructs a new ContentRuntimeException with no "detail message".
	 */
	public ContentRuntimeException() {
		super();
	}

	/**
	 * Constructs a new ContentRuntimeException with its "detail message".
	 */
	public ContentRuntimeException(String s) {
		super(s);
	}

	/**
	 * Constructs a new ContentRuntimeException with its "detail message" 
	 * and its reason code.
	 */
	public ContentRuntimeException(String s,String reason) {
		super(s);
		this.reason = reason;
	}

	/**
	 * Constructs a new ContentRuntimeException with its "detail message" 
	 * and its reason code.
	 */
	public ContentRuntimeException(String s,String reason,String[] params) {
		super(s);
		this.reason = reason;
		this.params = params;
	}

	/**
	 * Constructs a new ContentRuntimeException by wrapping another throwable.
	 */
	public ContentRuntimeException(Throwable t) {
		super(message(null,t));
		setCause(t);
	}

	/**
	 * Constructs a new ContentRuntimeException with its "detail message" 
	 * and by wrapping another throwable.
	 */
	public ContentRuntimeException(String s,Throwable t) {
		super(message(s,t));
		setCause(t);
	}

	/**
	 * The programmer-oriented message of this throwable.
	 */
	public String getText() {
		return super.getMessage();
	}

	/**
	 * The id of the reason for this throwable.
	 */
	public String getReason() {
		return reason;
	}
	
	/**
	 * The list of parameters for the message text
	 */
	public String[] getParams() {
		return params;
	}

	/**
	 * Returns true if the string resource value for the reason is not
	 * undefined.
	 */
	public boolean hasUserMessage() {
		if(reason==null) return false;
		String t = StringResource.get(reason);
		return t.indexOf("StringResource key not found")==-1;
	}

	public String getMessage() {
		// The localized reason text, when a reason is set, takes priority over the detail message.
		String s = getReasonText();
		if(s==null) {
			s = super.getMessage();
		}
		return s;
	}
	 
	public String toString() {
		String s = getClass().getName();

		// The raw detail message avoids printing the reason text twice.
		String message = super.getMessage();
		if (message != null) {
			s += ": " + message;
		}

		/* Add an indication as to the reason that this exception was thrown. */
		if (reason != null) {
			s += " (" + reason;
			String text = getReasonText();
			if(text!=null) {
				s += ": " + text;
			}
			s += ")";
		}
		
		// Add the cause to the final string
		Throwable cause = getCause();
		if(cause != null) {
			String causemessage = cause.getMessage();
			if(causemessage==null) causemessage = cause.toString();
			// The cause is skipped when its message is already present, so nested wrappers do not
			// repeat it.
			if(s.indexOf(causemessage)== -1) {
				s += ": " + cause.toString();
			}
		}
		return s;
	}

	// ---------------------------------------------------------------------------------
	
	private String getReasonText() {
		String value = null;
		if (reason != null) {
			value = StringResource.get(reason,params);
		}
		return value;
	}
	
	/**
	 * For use by constructor. Creates exception message from original message
	 * and exception. 
	 */
	protected static String message(String s,Throwable t) {
		String causemessage = t == null ? null : t.getMessage();
		// With no detail message, t must not be null, since t.toString() would then throw.
		if(s==null) return t.toString();
		else if(causemessage == null) return s;
		else if(s.indexOf(causemessage)== -1) return s+": "+t.toString();
		else return s;
	}

	/**
	 * Sets the cause of this throwable.
	 */
    public Throwable initCause(Throwable cause) {
		// Overridden so that a second call is ignored rather than throwing IllegalStateException.
		setCause(cause);
		return this;
    }

	/**
	 * Sets the cause of this throwable.
	 * It will always return this, for convenience.
	 */
    public ContentRuntimeException setCause(Throwable cause) {
		// Only the first non-null cause other than this is kept.
		if(cause != null && cause != this && this.getCause() == null) {
			super.initCause(cause);
		}
		return this;
    }

	/**
	 * @see java.lang.Throwable#printStackTrace()
	 */
	public void printStackTrace() {
		// This writes to errWriter, whereas ContentException uses outWriter.
		printStackTrace(ContentSystem.errWriter);
	}
	
	/**
	 * Creates a list of parameters for the message text; up to 3 parameters
	 */
	public static String[] createParams(
			String prm0,
			String prm1,
			String prm2) {
		String[] params = {prm0,prm1,prm2};
		return params;
	}
	
	/**
	 * Creates a list of parameters for the message text; up to 2 parameters
	 */
	public static String[] createParams(
			String prm0,
			String prm1) {
		String[] params = {prm0,prm1};
		return params;
	}
	
	/**
	 * Creates a list of parameters for the message text; up to 1 parameters
	 */
	public static String[] createParams(
			String prm0) {
		String[] params = {prm0};
		return params;
	}
}
