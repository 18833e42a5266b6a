package com.lansadex.util.claim;

import java.util.Date;

/**
 * Represents a claim tag. Tag represents a claim connection
 * between two participants. One participant is
 * a target and other is a claimant.
 */
public interface ClaimTag {

    Object getTarget() throws ClaimRevokedException, ClaimReleasedException;

    Object getClaimant() throws ClaimRevokedException, ClaimReleasedException;

    Date getWhenClaimEstablished() throws ClaimRevokedException, ClaimReleasedException;

    /**
     * Returns the claim level set by claimant on target.
     */
    int getLevel() throws ClaimRevokedException, ClaimReleasedException;

    /**
     * Revoke on behalf of who at level; ClaimLevelException reports the current total level when
     * this fails.
     */
    void revoke(Object who, int level) throws ClaimRevokedException, ClaimLevelException, ClaimReleasedException;

}
