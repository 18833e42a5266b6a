/*
 * Makes a CollectionDelegate usable as a Set and keeps the wrapped set for subclasses.
 */
package com.lansadex.content.util.collection;

import java.util.Set;

public class SetDelegate extends CollectionDelegate implements Set {
    
    protected final Set set;
    
    public SetDelegate(Set set) {
        super(set);
        this.set = set;
    }
}
