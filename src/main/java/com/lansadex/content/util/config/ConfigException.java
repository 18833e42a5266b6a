/*
 * Checked base exception for configuration errors, with or without a message.
 */
package com.lansadex.content.util.config;

public class ConfigException extends Exception {
    
    public ConfigException() {
        super();
    }
    
    public ConfigException(String message) {
        super(message);
    }
}
