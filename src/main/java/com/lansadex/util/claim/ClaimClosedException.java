package com.lansadex.util.claim;

import java.util.Date;

/**
 * Parent class for all claim closing exceptions.
 */
public class ClaimClosedException extends ClaimException {

    /**
     * Both arguments are kept as given; toString calls toString on each, so null for either throws
     * there.
     */
    public ClaimClosedException(Date closedWhen, Object closedBy) {
        this.closedWhen = closedWhen;
        this.closedBy = closedBy;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return new StringBuffer()
                .append(super.toString())
                .append(" -- closedWhen: ")
                .append(closedWhen.toString())
                .append(" -- closedBy: ")
                .append(closedBy.toString()).toString();
    }

    /**
     * Return the claim's release / revoke timestamp.
     */
    public Date getClosedWhen() { return closedWhen; }

    /**
     * Return object which released or revoked the claim.
     */
    public Object getClosedBy() { return closedBy; }



    // Fields
    // ======

    private Date closedWhen;
    private Object closedBy;

}
