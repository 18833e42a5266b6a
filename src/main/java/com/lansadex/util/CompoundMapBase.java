package com.lansadex.util;

import java.util.Map;

/**
 * Base class for CompoundMap implementations that provides mutator support by
 * delegating all mutator operations to a single designated mutable Map.
 */
public abstract class CompoundMapBase extends SuccessionMap
{
  /**
   * @see java.util.Map#put(Object, Object)
   */
  public Object put(Object key, Object value)
  {
    // Mutators reach only the designated mutable map; reads still see every added map.
    // setMutableMap must be called before any mutator, or a NullPointerException follows.
    return mutableMap.put(key, value);
  }

  /**
   * @see java.util.Map#remove(Object)
   */
  public Object remove(Object key)
  {
    return mutableMap.remove(key);
  }

  /**
   * @see java.util.Map#putAll(Map)
   */
  public void putAll(Map t)
  {
    mutableMap.putAll(t);
  }

  /**
   * Overridden to clear the internal mutable map rather than all internal
   * maps.
   * 
   * @see java.util.Map#clear()
   */
  public void clear()
  {
    // Entries in the other maps stay visible after clear, so the map may not be empty afterwards.
    mutableMap.clear();
  }

  /**
   * Sets the internal map that will be modified by mutator operations on this
   * CompoundMap.
   * 
   * @param delegate
   *          the new map mutable map
   * 
   * @return the previous mutable map
   */
  protected Map setMutableMap(Map delegate)
  {
    Map oldMap = mutableMap;
    mutableMap = delegate;
    return oldMap;
  }

  private Map mutableMap;
}
