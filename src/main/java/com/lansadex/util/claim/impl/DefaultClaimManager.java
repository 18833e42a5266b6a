package com.lansadex.util.claim.impl;

import com.lansadex.util.claim.Claim;
import com.lansadex.util.claim.ClaimClosedException;
import com.lansadex.util.claim.ClaimLevelException;
import com.lansadex.util.claim.ClaimManager;
import com.lansadex.util.claim.ClaimTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

//
// DefaultClaimManager: A simple implementation of 
//                         the ClaimManager and Claim interfaces
//                         A DefaultClaimManager much have the same
//                         minimum, maximum, and default level as the
//                         DefaultClaimTag objects it manages
//

public class DefaultClaimManager implements ClaimManager {
    
    private int                 minLevel;                       
	private int                 maxLevel;
    private int                 defaultLevel;    
    protected HashMap           claimTable;               // maps Objects to Claims
	
    /**
     * Defaults allow any positive level, so any later request above 1 can override a claim made at
     * the default level.
     */
    public DefaultClaimManager() {
        minLevel = 1;                                     // Default min and max integral levels
        maxLevel = Integer.MAX_VALUE;                     // with the default level being min
        defaultLevel = minLevel;
        claimTable = new HashMap();     
    }
    
    /**
     * Arguments run default, minimum, maximum. For example (1, 1, 2) allows only levels 1 and 2,
     * with new claims at 1.
     */
    public DefaultClaimManager(int defaultLevel, int minLevel, int maxLevel) {
        if (maxLevel < minLevel) {                         // Must have valid levels
            throw new IllegalArgumentException(new StringBuffer().append("Minimum level ")
                .append(minLevel).append(" cannot be greater than maximum level ")
                .append(maxLevel).toString());
        }
        if (defaultLevel < minLevel || maxLevel < defaultLevel) {   
            throw new IllegalArgumentException(new StringBuffer().append("Default level ")
                .append(defaultLevel).append(" cannot be less than minimum level ")
                .append(minLevel).append(" or greater than maximum level ")
                .append(maxLevel).toString());
        }
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.defaultLevel = defaultLevel;
        claimTable = new HashMap();  
    }
    
    // finalize: Checks to see if all Object claims have been released.
    //              If not, prints a warning to STD OUT
	
    protected void finalize() throws Throwable {
        // This warns only when the collector runs finalize, which may be never, so it is not a
        // reliable leak check.
        if (!claimTable.isEmpty()) {
            System.out.println("DefaultClaimManager: All object claims not released!");
        }
    }
    
    // requestClaim: If the claim could not be established because a previous claim
    //               on the object was at a level greater than or equal to the one
    //               requested, returns null. Otherwise returns a new DefaultClaimTag
    //               which has been added to the claim table.
    
    public synchronized Claim requestClaim(Object target, Object claimant) {
        return requestClaim(target, claimant, defaultLevel);
    }
    
    /**
     * A new claim is made only when the target is free or its current claim is at a strictly lower
     * level. An equal or higher existing level returns null.
     */
    public synchronized Claim requestClaim(Object target, Object claimant, int level) {      
        DefaultClaimTag claimTag = null;
        DefaultClaimTag currClaimTag = lookupClaim(target);
        if (currClaimTag != null) {
            try {
                // revoke removes the old tag from claimTable under this same lock, so addClaim
                // below never sees a stale entry.
                if (currClaimTag.getLevel() < level) { // It's open for overriding
                    currClaimTag.revoke(claimant,level);
                    // Clearing the reference tells the next step that the target is now free.
                    currClaimTag = null;
                }               
            } catch (ClaimClosedException cce) {
                  // If the tag is already closed or the level is rejected, currClaimTag stays set
                  // and the caller gets null.
                  System.out.println(new StringBuffer().append("Exception ignored: ")
                      .append(cce).toString());              
            } catch (ClaimLevelException cle) {
                  System.out.println(new StringBuffer().append("Exception ignored: ")
                      .append(cle).toString());              
            }
        }
        if (currClaimTag == null) {                         // It's open for a new claim!
            Date claimTime = new Date();
            claimTag = new DefaultClaimTag(this, target, claimant, claimTime, level);           
            addClaim(target,claimant, claimTag);
        }
        return claimTag;
    }
    
    // getClaimTag:  Returns the ClaimTag associated with the supplied object, if one exists
    //               Otherwise returns null.
        
    public synchronized ClaimTag getClaimTag(Object target) {
        DefaultClaimTag currClaimTag = lookupClaim(target); 
        return currClaimTag;   
    }

    /**
     * This returns a copy of claimTable's values, not the live view.
     */
    public synchronized Collection getAllClaimTags() {
        return new ArrayList(claimTable.values());
    }
    // get<Min, Max, Default>Level: Returns the minimum, maximum or default level that the 
    //                              Claim Manager and its Claims may recognize.
    //                              In this default implementation, there is just one
    //                              min/max/default value that applies across all Claims
    
    public synchronized int getMinimumLevel() {return minLevel;}; 
    public synchronized int getMaximumLevel() {return maxLevel;};    
    public synchronized int getDefaultLevel() {return defaultLevel;};
    
    
    // add, remove, lookup: Helper functions to manage a claim table mapping 
    //                      objects to their Claim Tags. 
    //
    
    public synchronized void addClaim(Object target, Object claimant, DefaultClaimTag claimTag) {
       // Only one tag per target is kept here; a later put replaces the earlier tag.
       claimTable.put(target, claimTag);
    }
    
    /**
     * The claimant argument is ignored here but is used by the non-exclusive subclass.
     */
    public synchronized void removeClaim(Object target, Object claimant) { 
       claimTable.remove(target);
    }
    
    public synchronized DefaultClaimTag lookupClaim(Object obj) {
       return (DefaultClaimTag) claimTable.get(obj);
    }            
}
