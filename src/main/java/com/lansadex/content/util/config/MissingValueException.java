/*
 * ConfigException subtype; both constructors pass straight to the base class.
 */
package com.lansadex.content.util.config;

public class MissingValueException extends ConfigException {
    
    public MissingValueException() {
        super();
    }
    
    public MissingValueException(String message) {
        super(message);
    }
}
