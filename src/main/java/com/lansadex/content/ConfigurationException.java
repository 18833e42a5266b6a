package com.lansadex.content;

/**
 * This exception is an indication that the content system could
 * not be configured from the information in the configuration file.
 */
public class ConfigurationException extends ContentException {
	/**
	 * Constructs a new ConfigurationException with its "detail message" and
	 * a reason.
	 */
	public ConfigurationException(String message, String reason) {
		// The reason is the string resource key used for the user message.
		super(message, reason);
	}
}
