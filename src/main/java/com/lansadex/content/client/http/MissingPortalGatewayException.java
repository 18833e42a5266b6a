/*
 * Declares a ContentException subtype that passes the caller's debug message together with a fixed
 * second argument to its superclass.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;

public class MissingPortalGatewayException extends ContentException {

    public MissingPortalGatewayException(String debugMessage) {
        super(debugMessage, "PortalNotGatewayedError");
    }
}
