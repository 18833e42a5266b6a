/*
 * Signals a revoked claim, recording when and by what it was closed.
 */
package com.lansadex.util.claim;

import java.util.Date;

public class ClaimRevokedException extends ClaimClosedException {

    public ClaimRevokedException(Date closedWhen, Object closedBy) {
        super(closedWhen, closedBy);
    }
    
}
