package com.lansadex.util.claim;

/**
 * Thrown when a revoke at some level fails; it carries the current total level it was checked
 * against.
 */
public class ClaimLevelException extends ClaimException {

    public ClaimLevelException(int currentLevel) {
        this.currentLevel = currentLevel;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The level is added after the base text so it shows up in logs next to the exception
        // type.
        return new StringBuffer()
                .append(super.toString())
                .append(" -- currentLevel: ")
                .append(currentLevel).toString();
    }

    /**
     * Return current total level of the claims for the participant on which
     * a revoke attempt on some level has failed.
     */
    public int getLevel() { return currentLevel; }



    // Fields
    // ======

    private int currentLevel;

    
}
