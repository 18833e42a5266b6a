package com.lansadex.util.claim;

/**
 * Represents a claim to target object by claimant object.
 */
public interface Claim {

    /**
     * Permanently end the claim.
     *
     * @throws ClaimRevokedException if the claim can no longer be
     * used because it has been revoked.
     */
    void release() throws ClaimRevokedException;

    /**
     * Check whether claim still active. Returns normally if
     * active. If claim is not active, throws an exception explaining
     * why.
     *
     * @throws ClaimRevokedException if the claim can no longer be
     * used because it has been revoked.
     * @throws ClaimReleasedException if the claim can no longer be
     * used because it has been released.
     */
    void check() throws ClaimRevokedException, ClaimReleasedException;

    /**
     * Returns the level of the <b>target</b> of this claim.
     *
     * @throws ClaimRevokedException if the claim can no longer be
     * used because it has been revoked.
     * @throws ClaimReleasedException if the claim can no longer be
     * used because it has been released.
     */
    int getLevel() throws ClaimRevokedException, ClaimReleasedException;

    /**
     * Dynamically control the level of this claim by setting
     * the <b>claimant's</b> level.
     *
     * @throws ClaimRevokedException if the claim can no longer be
     * used because it has been revoked.
     * @throws ClaimReleasedException if the claim can no longer be
     * used because it has been released.
     */
    void setLevel(int level) throws ClaimRevokedException, ClaimReleasedException;

}
