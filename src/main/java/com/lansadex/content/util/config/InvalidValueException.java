/*
 * ConfigException subtype; callers can catch it separately or through the base type.
 */
package com.lansadex.content.util.config;

public class InvalidValueException extends ConfigException {
    
    public InvalidValueException() {
        super();
    }
    
    public InvalidValueException(String message) {
        super(message);
    }
}
