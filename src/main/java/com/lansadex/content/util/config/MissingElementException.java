/*
 * A ConfigException subtype with the same two constructors, told apart by its catch clause.
 */
package com.lansadex.content.util.config;

public class MissingElementException extends ConfigException {
    
    public MissingElementException() {
        super();
    }
    
    public MissingElementException(String message) {
        super(message);
    }
}
