package com.lansadex.content;

/**
 * This exception is a "super class" of all content exceptions.
 * Thrown when one of these exceptions is detected:
 * <TABLE>
 * <TR>
 * <TD>{@link AlreadyExistsException}</TD>
 * <TD>            Thrown when an attempt is made to create an object
 *                   which already exists in the Content Repository.</TD>
 * </TR>
 * <TR>
 * <TD>{@link DoesntExistException}</TD>
 * <TD>              Thrown when attempt is made to reference an object
 *                   which does not exist in the Content Repository.</TD>
 * </TR>
 * <TR>
 * <TD>{@link DuplicateException}</TD>
 * <TD>          Thrown when user attempts to add a duplicate member to a
 *                   Content Collection which only permits unique members.</TD>
 * </TR>
 * <TR>
 * <TD>{@link CompoundException}</TD>
 * <TD>              Meta-exception of several ContentExceptions.
 *                   This is thrown by multi-object opertions
 *                   (Collections) to indicate sub-exceptions.</TD>
 * </TR>
 * </TABLE>
 */
public class ContentException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 7606194838341980299L;
	/**
	 * Key to the string resource file to get language-specific messge text.
	 */
	protected String reason = null;
	/**
	 * Parameter list for the message text.
	 */
	protected String[] params = null;

	/**
	 * Constructs a new ContentException with no "detail message".
	 */
	public ContentException() {
		super();
	}

	/**
	 * Constructs a new ContentException with its "detail message".
	 */
	public ContentException(String s) {
		super(s);
	}

	/**
	 * Constructs a new ContentException with its "detail message" 
	 * and its reason code.
	 */
	public ContentException(String s,String reason) {
		super(s);
		this.reason = reason;
	}

	/**
	 * Constructs a new ContentException with its "detail message" 
	 * and its reason code.
	 */
	public ContentException(String s,String reason,String[] params) {
		super(s);
		this.reason = reason;
		this.params = params;
	}

	/**
	 * Constructs a new ContentException by wrapping another throwable.
	 */
	public ContentException(Throwable t) {
		// The message is built from the cause first, because super must be called before setCause.
		super(message(null,t));
		setCause(t);
	}

	/**
	 * Constructs a new ContentException with its "detail message" 
	 * and by wrapping another throwable.
	 */
	public ContentException(String s,Throwable t) {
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
		// StringResource is expected to return a text containing this marker rather than null when
		// a key is missing.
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

		// The raw detail message is used here, not getMessage, so the reason text is not added
		// twice.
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
			// The cause is left out if its message already appears in the text, which avoids
			// repeating it along a chain of wrapped exceptions.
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
		setCause(cause);
		return this;
    }

	/**
	 * Sets the cause of this throwable.
	 * It will always return this, for convenience.
	 */
    public ContentException setCause(Throwable cause) {
		// The first non-null cause wins, and later calls are silently ignored; a self cause is
		// ignored as well, where Throwable would throw instead.
		if(cause != null && cause != this && this.getCause() == null) {
			super.initCause(cause);
		}
		return this;
    }

	/**
	 * Following the pattern of printStackTrace of the super class,
	 * this converts the method over to the configured output stream
	 * for diagnostics.
	 */
	public void printStackTrace() {
		// Diagnostics go to ContentSystem.outWriter, not System.err.
		printStackTrace(ContentSystem.outWriter);
	}
}
