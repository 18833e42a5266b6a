/*
 * Checked exception for migration errors. It merges a cause's message into its own and keeps the
 * cause in its own field, which is printed after the main stack trace. The static message helper
 * chooses the text. The static cause helper refuses to wrap another MigrationException and throws
 * it instead, which is why the two cause-taking constructors declare MigrationException.
 */
package com.lansadex.content.service.om;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Migration Exception
 */


public class MigrationException extends Exception {

    // Construction

    public MigrationException() {
        super();
    }

    public MigrationException(String msg) {
        // With no cause, message returns msg unchanged.
        super(message(msg,null));
    }

    public MigrationException(Throwable t) throws MigrationException {
        super(message(null,t));
        // If t is a MigrationException, cause throws it at this point, so the constructor exits
        // with the nested exception instead of producing a wrapper.
        this.cause = cause(t);
    }

    public MigrationException(String msg, Throwable t) throws MigrationException {
        super(message(msg,t));
        this.cause = cause(t);
    }

    /**
     * Example: msg "Import failed" with a cause whose message is "disk full" gives "Import failed:
     * disk full". If msg already contains "disk full", msg is kept as it is.
     */
    protected static String message(String msg, Throwable t) {
        if (msg == null) {
            // (msg is null) --> use cause message
            if (t == null)
                return null;
            return t.getMessage();
        } else if (t == null || t.getMessage() == null) {
            // (cause message unspecified) --> use msg
            return msg;
        } else if (msg.indexOf(t.getMessage()) >= 0) {
            // (msg contains cause message) --> use msg
            return msg;
        } else {
            // (msg doesn't contain cause message) --> merge msg
            return msg + ": " + t.getMessage();
        }
    }

    protected static Throwable cause(Throwable t) throws MigrationException {
        if (t instanceof MigrationException) {
            // a nested migration exception is rethrown as is
            throw (MigrationException)t;
        }
        return t;
    }

    // Cause

    public void setCause(Throwable t) {
        this.cause = t;
    }

    public Throwable getCause() {
        return this.cause;
    }

    // Dump

    public void printStackTrace() {
        // Routes System.err through an auto-flushing PrintWriter so that the PrintWriter overload
        // below, which appends the cause, handles all output.
        printStackTrace(new PrintWriter(System.err, true));
    }

    public void printStackTrace(PrintStream stream) {
        printStackTrace(new PrintWriter(stream, true));
    }

    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (this.cause != null) {
            // The cause's own trace follows, prefixed with "Caused by: ".
            writer.print("Caused by: ");
            this.cause.printStackTrace(writer);
        }
    }

    // Data

    /** Cause Exception */
    private Throwable cause = null;

}
