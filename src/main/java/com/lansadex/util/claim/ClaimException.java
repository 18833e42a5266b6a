package com.lansadex.util.claim;

/**
 * Parent class for all claim-related exceptions.
 */
public class ClaimException extends Exception {

    /**
     * Construct a new instance, without a detail message
     */
    public ClaimException() {}

    /**
     * Construct a new instance with specified detail message
     *
     * @param message Detail message
     */
    public ClaimException(String message) {
        // The message is the detail message from Exception; ClaimClosedException and
        // ClaimLevelException use the constructor with no message.
        super(message);
    }

}
