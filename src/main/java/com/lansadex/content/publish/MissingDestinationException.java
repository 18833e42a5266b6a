/*
 * Signals a missing destination, passing the resource key and destination unchanged to
 * BadDestinationException.
 */
package com.lansadex.content.publish;

public class MissingDestinationException extends BadDestinationException
{
	public MissingDestinationException(String superResourceKey, String destination)
    {
        super(superResourceKey, destination);
    }
}
