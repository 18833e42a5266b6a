package com.lansadex.util;

/**
 * IdentityObject provides a wrapper for other Java Objects that overrides the
 * equals() method such that it implements only identity as the basis for
 * equality. The hashCode() method is also overridden to provide an
 * implementation based only on the value returned by System.identityHashCode().
 *  
 */
public final class IdentityObject
{
  /**
   * Constructs an IdentityObject that wraps the given Object.
   * 
   * @param object
   *          Object to be wrapped
   */
  public IdentityObject( Object object )
  {
    this.object = object;
  }

  /**
   * Returns the wrapped Object.
   * 
   * @return the Object wrapped by this IdentityObject.
   */
  public Object getObject()
  {
    return this.object;
  }

  /**
   * Returns a hashcode that identifies this IdentityObject based on its
   * wrapped Object instance and not on any properties of that Object.
   * 
   * @return a hashcode that represents identity of this IdentityObject
   * 
   * @see System#identityHashCode
   */
  public int hashCode()
  {
    // The hash depends only on the wrapped reference, so it stays stable even if the object
    // mutates.
    return System.identityHashCode( this.object );
  }

  /**
   * Returns whether other is the wrapped Object itself or another
   * IdentityObject wrapping the same reference. This method overrides
   * Object.equals() by reverting to reference equality semantics.
   * 
   * @return true if this and other represent the same reference value.
   * 
   * @see Object#equals
   */
  public boolean equals( Object other )
  {
    // Equal to the raw wrapped object too, so this equals is not symmetric with that object's own
    // equals. Two wrappers of null are equal.
    return ( other == this.object )
        || ( other instanceof IdentityObject && ( (IdentityObject) other ).object == this.object );
  }

  private final Object object;
}
