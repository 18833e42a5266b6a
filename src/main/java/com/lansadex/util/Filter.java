package com.lansadex.util;

/**
 * This interface defines an accept(Object) method which implementers can use to
 * decide if a given instance should be accepted or not (in other words, whether
 * Object matches whatever criteria this Filter enforces.)
 *  
 * @see FilterGroup
 */
public interface Filter
{
  /**
   * Implementations decide how to treat null.
   */
  public boolean accept(Object instance);
}
