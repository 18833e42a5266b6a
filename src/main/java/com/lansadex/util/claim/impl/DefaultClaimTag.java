package com.lansadex.util.claim.impl;

import com.lansadex.util.claim.Claim;
import com.lansadex.util.claim.ClaimLevelException;
import com.lansadex.util.claim.ClaimReleasedException;
import com.lansadex.util.claim.ClaimRevokedException;
import com.lansadex.util.claim.ClaimTag;

import java.util.Date;

//
// DefaultClaimTag: A simple imnplementation of the Claim interface. 
//                  DefaultClaimTags much have the same minimum, maximum, and default level as
//                  the DefaultClaimManager that created them
//

public class DefaultClaimTag implements Claim, ClaimTag {    
    
    /**
     * Every state change locks this manager, sharing one monitor with its synchronized methods.
     */
    private DefaultClaimManager  manager;
    private Object               target;                    // Object the claim is made on
    private Object               ownedBy;                   // Current Owner
    private Object               closedBy;                  // Who revoked or released the claim
    private Date                 claimTime;
    private Date                 closeTime;                 // Time Claim was revoked or released
    private int                  level;
    private boolean              revoked;
    private boolean              released;
    
    public DefaultClaimTag(DefaultClaimManager manager, Object target, 
            Object owner, Date when, int level) {
       this.manager = manager;
       this.target = target;
       ownedBy = owner;
       claimTime = when;
       this.level = level;
       closedBy = null;
       closeTime = null;
       revoked = false;
       released = false;
    }
    
    // getTarget, getClaimant, getWhenClaimEstablished, getLevel: All simple accessors
    
    public Object   getTarget() throws ClaimRevokedException, ClaimReleasedException        
        {check(); return target;}
        
    public Object   getClaimant() throws ClaimRevokedException, ClaimReleasedException        
        {check(); return ownedBy;}

    public Date     getWhenClaimEstablished() throws ClaimRevokedException, ClaimReleasedException
        {check(); return claimTime;}

    /**
     * Like the other accessors, this throws once the claim is revoked or released, so a closed
     * tag's level cannot be read.
     */
    public  int     getLevel() throws ClaimRevokedException, ClaimReleasedException
        {check(); return level;}  
        
    // revoke: A revoke with a level higher than the current level for the claim
        //      closes the claim and removes it from the manager. Throws
        //      ClaimRevokedException or ClaimReleasedException if this claim has been
        //      previously revoked or released, and ClaimLevelException if the level
        //      is not higher than the current level. Also throws an IllegalArgumentException
        //      if the level passed in does not fall between the min and max levels 
        //            for the manager
        
     public void revoke(Object revoker) throws ClaimRevokedException, ClaimReleasedException, ClaimLevelException {
         // A revoke at the default level succeeds only if this claim sits below the default, which
         // never happens with the no-argument manager.
         revoke(revoker,manager.getDefaultLevel());
     }
     
     public void revoke(Object revoker, int level) throws ClaimRevokedException, ClaimReleasedException, ClaimLevelException  {    
        // The manager lock makes the check, the state change and the table removal one atomic step
        // against requestClaim.
        synchronized (manager) {
            check();
            // Out-of-range levels are rejected with an unchecked exception before the level
            // comparison.
            if (level < manager.getMinimumLevel() || level > manager.getMaximumLevel()) {
                throw new IllegalArgumentException("Invalid claim level");
            }
            // The new level must be strictly greater; an equal level is refused.
            if (this.level >= level) {
                throw new ClaimLevelException(this.level);
            }
            revoked = true;
            closeTime =  new Date(); 
            closedBy = revoker;
            // The tag is marked closed before removal, so any caller still holding it gets
            // ClaimRevokedException.
            manager.removeClaim(target,ownedBy);
        }
    }
             
    // release: Throws ClaimRevokedException if this claim has been previously
    //         revoked. If claim has already been released just returns.
    
    public  void release()  throws ClaimRevokedException{
        // Releasing twice is a no-op, but releasing after a revoke throws, because only the
        // revoked check runs here.
        synchronized (manager) {
            checkRevoked();
            if (!released) {
                released = true;
                closeTime =  new Date(); 
                // The owner is recorded as the closer, so a later ClaimReleasedException reports
                // the claimant.
                closedBy = ownedBy;
                manager.removeClaim(target,ownedBy);
             }
        }
    };     
    
    // setLevel: Sets the level for the claim. Throws ClaimRevokedException or
    //          ClaimReleasedException if this claim has been previously revoked
    //          or released, and an IllegalArgumentException if the level passed
    //          in does not fall between the min and max levels for the manager
    
    public  void setLevel(int level) throws ClaimRevokedException, ClaimReleasedException {    
        synchronized (manager) {
            check();
            // Changing the level does not re-check other claims on the same target.
            if (level < manager.getMinimumLevel() || level > manager.getMaximumLevel())
                throw new IllegalArgumentException("Invalid claim level");
            this.level = level;
        }
    }
    
         // check: Helper function. May be called by any Claim method to ensure that
        //        claim is still valid. Throws the according exception otherwise
        
    public void check() throws ClaimRevokedException, ClaimReleasedException {
        synchronized (manager) {
            // Revoked is checked first, so a tag that is somehow both revoked and released reports
            // the revoke.
            checkRevoked();
            checkReleased();
        }
    }
    
     // checkRevoked/Released: Helper functions to partition the check conditions precisely
        
    protected void checkRevoked() throws ClaimRevokedException {
        // These helpers take no lock themselves and rely on callers that already hold the manager
        // lock.
        if (revoked) throw new ClaimRevokedException(closeTime, closedBy);
    }
    
    protected void checkReleased() throws ClaimReleasedException {
        if (released)  throw new ClaimReleasedException(closeTime, closedBy);
    }    
}
