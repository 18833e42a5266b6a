/*
 * Keeps a separate claim for each claimant on the same target. claimTable maps each target to a
 * HashMap from claimant to DefaultClaimTag, and addClaim, removeClaim and the lookups are
 * overridden to walk this two-level map. requestClaim grants a claim unless that claimant already
 * holds one on the target, and it does not weigh the levels of other claimants' claims. A tag
 * calls back into removeClaim when it is released or revoked, which drops only its own claimant's
 * entry.
 */
package com.lansadex.util.claim.impl;

import com.lansadex.util.claim.Claim;
import com.lansadex.util.claim.ClaimTag;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

// NonExclusiveClaimManager: Manager for claims that are held by multiple claimants
// to a single object.
//  Note: Min/Max/Default level for this claim manager must be same as for 
//  the manager's claims. 
public class NonExclusiveClaimManager extends DefaultClaimManager {

    public NonExclusiveClaimManager() { 
       // Default level 1, minimum 1, maximum 2, so tags of this manager accept only levels 1 and 2
       // in setLevel and revoke.
       super(1,1,2);
    }

    public synchronized Claim requestClaim(Object target, Object claimant, int level) {      
        DefaultClaimTag claimTag = null;
        // Only this claimant's own existing claim blocks the request, so a repeat request by the
        // same claimant returns null while a new claimant on the same target still gets a tag.
        DefaultClaimTag currClaimTag = lookupClaim(target,claimant);
        if (currClaimTag == null)  {                         // It's open for a new claim!
            Date claimTime = new Date();
            claimTag = new DefaultClaimTag(this, target, claimant, claimTime, level);    
            addClaim(target,claimant, claimTag);
        }
        return claimTag;
    }
      
    /**
     * Flattens every per-target map into one new list, so a target with three claimants
     * contributes three tags.
     */
    public synchronized Collection getAllClaimTags() {
        Collection ownerTables = claimTable.values();
        LinkedList tagList = new LinkedList();
        Iterator ownerIter = ownerTables.iterator();
        while (ownerIter.hasNext()) {
            HashMap currOwnerTable = (HashMap)ownerIter.next();
            tagList.addAll(currOwnerTable.values());
        }
        return tagList;
    } 
    
    public synchronized void addClaim(Object target, Object claimant, DefaultClaimTag claimTag) {
        HashMap ownerTable = (HashMap)claimTable.get(target);
        if (ownerTable == null) {
            ownerTable = new HashMap();
        }
        ownerTable.put(claimant,claimTag);
        // The put matters only when the map was just created; for an existing map it stores the
        // same map again.
        claimTable.put(target, ownerTable);
    }
    
    public synchronized void removeClaim(Object target, Object claimant) { 
        HashMap ownerTable = (HashMap)claimTable.get(target);
        if (ownerTable != null) {
            ownerTable.remove(claimant);
        }
        claimTable.put(target, ownerTable);
    }
    
    /**
     * Used by the inherited getClaimTag(target). It returns the tag of whichever claimant the
     * HashMap iterates first, which does not follow the order of the claims, or null when the
     * target has no claims.
     */
    public synchronized DefaultClaimTag lookupClaim(Object target) {
       DefaultClaimTag tag = null;
       HashMap ownerTable = (HashMap)claimTable.get(target);
       if (ownerTable != null) {
           Iterator ownerIter = ownerTable.values().iterator();
           if (ownerIter.hasNext()) {
             tag = (DefaultClaimTag)ownerIter.next();
           }
       }
       return tag;
    } 
    
    public synchronized ClaimTag getClaimTag(Object target, Object claimant) {
        DefaultClaimTag currClaimTag = lookupClaim(target, claimant); 
        return currClaimTag;   
    }
    
    public synchronized Collection getAllClaimTags(Object target) {
        HashMap ownerTable = (HashMap)claimTable.get(target);
        Collection tagList = new LinkedList();
        if (ownerTable != null) {
            // This is a copy of the owner map's values, not the live view.
            tagList.addAll(ownerTable.values());
        }
        return tagList;
    } 
    
    public synchronized DefaultClaimTag lookupClaim(Object target, Object claimant) {
       DefaultClaimTag tag = null;
       HashMap ownerTable = (HashMap)claimTable.get(target);
       if (ownerTable != null) {
           tag = (DefaultClaimTag)ownerTable.get(claimant);
       }
       return tag;
    } 
}
