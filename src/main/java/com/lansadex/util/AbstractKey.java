package com.lansadex.util;

import java.io.Serializable;

/**
 * Base of the typed keys: two keys can be equal only when they are of the same class, so keys of
 * different kinds never match even with the same contents. Subclasses add their own contents to
 * toString, hashCode and equals.
 */
public abstract class AbstractKey implements Key, Serializable
{
  static final long serialVersionUID = 1L;

  public String toString()
  {
    return getClass().getName();
  }

  /**
   * Matches equals: keys of the same class give equal hashes. A subclass that overrides equals
   * must override this too.
   */
  public int hashCode()
  {
    return getClass().getName().hashCode();
  }

  public boolean equals( Object other )
  {
    // Compares exact classes, so an instance of a subclass never equals one of its superclass.
    return other != null && other.getClass() == getClass();
  }
}
