package com.lansadex.util;

/**
 * This interface defines the methods required of objects used as lookup keys
 * in data structures. Implementers must provide a hash value that never
 * changes while the key is in use, and an equals method consistent with it.
 */
public interface Key
{
  /**
   * The toString() method plays a critical debugging role and should return a
   * unique identity for the object defined by the Key implementer.
   * 
   * @return a String representation of the object implementing Key.
   */
  public String toString();

  /**
   * The hashCode returned by an implementation of Key must not change while
   * the key is used in a data structure, and must be consistent with
   * equals(Object).
   * 
   * @return the implementation-specific hash code for the internal representation of
   *         the object implementing Key.
   */
  public int hashCode(); // Override by implementers as necessary!

  /**
   * The equals(Object other) method must return true only if the Object passed
   * to it is equivalent to this object. The test for equivalence should be
   * internal and not based on identity.
   * 
   * @param other Object equality is to be tested against
   *  
   * @return true if and only if other is equivalent to this Object.
   */
  public boolean equals( Object other ); // Override by implementers as
                                           // necessary!
}
