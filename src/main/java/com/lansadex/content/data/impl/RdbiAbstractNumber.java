/*
 * Wraps one int as a value object whose equality, hash code, ordering and text form all come from
 * that int. Two instances only match or compare when they have exactly the same runtime class.
 */
package com.lansadex.content.data.impl;

import com.lansadex.util.DeeplyCloneable;

import java.io.Serializable;

public abstract class RdbiAbstractNumber implements Comparable, Serializable, DeeplyCloneable {

    protected RdbiAbstractNumber(int value) {
        this.value = value;
    }

    /**
     * Any parse failure, such as null or "12a", is rethrown as IllegalArgumentException carrying
     * the bad text.
     */
    protected RdbiAbstractNumber(String value) {
        try {
            this.value = Integer.parseInt(value);
        } catch (RuntimeException x) {
            throw new IllegalArgumentException("Invalid argument: value=" + value);
        }
    }

    public int getValue() {
        return this.value;
    }

    public int hashCode() {
        return this.value;
    }

    public boolean equals(Object o) {
        if (null == o || o.getClass() != this.getClass())
            return false;
        return ((RdbiAbstractNumber)o).value == this.value;
    }

    public String toString() {
        return Integer.toString(this.value);
    }

    public int compareTo(Object o) {
        // Null or an object of another class throws ClassCastException instead of being ordered.
        if (null == o || o.getClass() != this.getClass())
            throw new ClassCastException();
        return this.value - ((RdbiAbstractNumber)o).value;
    }

    public Object clone() {
        try{
          return super.clone();
        }catch (CloneNotSupportedException x) {
        	throw new RuntimeException();
        }
    }

    private final int value;
    static final long serialVersionUID = 7466465077549456122L;
}
