package com.lansadex.util.claim;

import java.util.Date;

/**
 * Signals an attempt to use a claim that has been released.
 */
public class ClaimReleasedException extends ClaimClosedException {

    public ClaimReleasedException(Date closedWhen, Object closedBy) {
        super(closedWhen, closedBy);
    }
    
}
