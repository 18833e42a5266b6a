package com.lansadex.content.app;

/**
 * An interface implemented by all application objects which have an identity.
 */
public interface Identity {
	/**
	 * Gets the application id of the object.
	 */
	public String getId();
}
