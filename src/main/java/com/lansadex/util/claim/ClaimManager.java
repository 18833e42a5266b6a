package com.lansadex.util.claim;

import java.util.Collection;

/**
 * Describes an interface for a claim manager - an object able
 * to create claims on request.
 */
public interface ClaimManager {

    /**
     * Claim request with no explicit level.
     */
    Claim requestClaim(Object claimant, Object argument);


   /**
     * Request a claim of level <b>level</b> by
     * participant <b>claimant</b>.
     *
     * @param level claim level
     * @return the requested claim
     */
    Claim requestClaim(Object claimant, Object argument, int level);


    /**
     * Return claim tag for a given reference.
     *
     * @return claim tag.
     */
    ClaimTag getClaimTag(Object claimant);


    /**
     * Return a collection of all (current) claim tags.
     * Useful for informational purposes.
     *
     * @return collection of claim tags.
     */
    Collection getAllClaimTags();


    /**
     * Return the minimum level.
     */
    int getMinimumLevel();


    /**
    * Return default level.
    */
    int getDefaultLevel();

    /**
     * Upper end of the range whose lower end is getMinimumLevel.
     */
    int getMaximumLevel();

}
