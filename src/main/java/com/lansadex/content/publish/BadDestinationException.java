/*
 * Publishing failure for a bad destination, built from a message and reason, optionally chaining
 * an underlying cause.
 */
package com.lansadex.content.publish;

public class BadDestinationException extends PublishingException {
    public BadDestinationException(String message, String reason) {
        super(message, reason);
    }

    public BadDestinationException(String message, String reason, Throwable e) {
        super(message, reason);
        this.setCause(e);
    }
}
