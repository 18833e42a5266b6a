package com.lansadex.util;

import java.util.Collection;
import java.util.HashMap;

/**
 * MapOfMaps is a composition of two keyed maps to allow access to objects by
 * using a two-part key.
 * <p>
 * To use the MapOfMaps class, you should provide two keys for all map
 * operations (puts,gets,removes).
 * <p>
 * An additional argument <code>removeEmptyMaps</code> specifies how
 * internal maps which are empty are treated. If false, the internal maps always
 * persist. If true, they are removed from MapOfMaps when they become empty.
 *  
 */
public final class MapOfMaps
{
  /**
   * Constructs a new MapOfMaps which will not remove empty internal maps.
   */
  public MapOfMaps()
  {
    this( false );
  }

  /**
   * Constructs a new MapOfMaps allowing specification of the removeEmptyMaps
   * policy.
   * 
   * @param removeEmptyMaps
   *          how to treat empty internal maps
   */
  public MapOfMaps( boolean removeEmptyMaps )
  {
    this.removeEmptyMaps = removeEmptyMaps;
  }

  /**
   * Returns the value to which this map is mapping the specified <code>mapKey</code>
   * and <code>itemKey</code>. If no mapping exists for either key, returns
   * <code>null</code>.
   * 
   * @param mapKey
   *          key for the enclosing map mapping
   * @param itemKey
   *          key for the enclosed map mapping
   * 
   * @return the value to which this map is mapping the given key pair, or null
   *         if no such value exists.
   * 
   * @see Map#get
   */
  public Object get( Object mapKey, Object itemKey )
  {
    // Missing outer keys and missing inner keys both give null, as does a stored null value.
    HashMap itemMap = (HashMap) this.map.get( mapKey );
    return ( itemMap == null ) ? null : itemMap.get( itemKey );
  }

  /**
   * Associates the given key pair with the provided value. If an item mapping
   * for the key pair previously existed, then the old value is replaced.
   * 
   * @param mapKey
   *          key for the enclosing map mapping
   * @param itemKey
   *          key for the enclosed map mapping
   * @param item
   *          the object to be put into the Map
   * 
   * @return the Object previously associated with the key pair, if any.
   * 
   * @see Map#put
   */
  public Object put( Object mapKey, Object itemKey, Object item )
  {
    HashMap itemMap = (HashMap) this.map.get( mapKey );
    if ( itemMap == null )
    {
      // The inner map is created on first put and never removed by put.
      itemMap = new HashMap( 11 );
      this.map.put( mapKey, itemMap );
    }
    return itemMap.put( itemKey, item );
  }

  /**
   * Removes the item mapping for the given key pair if present. If the
   * resulting enclosed map contains no items, it will always remain unless the
   * removeEmptyMaps is set to true in the constructor.
   * 
   * @param mapKey
   *          key for the enclosing map mapping
   * @param itemKey
   *          key for the enclosed map mapping
   * 
   * @return the old Object binding for the provided key pair, if any
   * 
   * @see Map#remove
   */
  public Object remove( Object mapKey, Object itemKey )
  {
    Object object = null;
    HashMap itemMap = (HashMap) this.map.get( mapKey );
    if ( itemMap != null )
    {
      object = itemMap.remove( itemKey );
      // Empty inner maps are dropped only under this policy; otherwise they stay as empty entries.
      if ( removeEmptyMaps && itemMap.isEmpty() )
        this.map.remove( mapKey );
    }
    return object;
  }

  /**
   * Returns the HashMap mapped to by the given key in this MapOfMaps.
   * 
   * @param mapKey
   *          the key to retrieve the HashMap for
   * 
   * @return the HashMap mapped to by key
   * 
   * @see Map#get
   */
  public HashMap getMap( Object mapKey )
  {
    // Returns the live inner map, so changes to it affect this MapOfMaps directly.
    return (HashMap) this.map.get( mapKey );
  }

  /**
   * Maps the provided map to the given key.
   * 
   * @param mapKey
   *          the key to retrieve the HashMap for
   * @param itemMap
   *          the new map
   * 
   * @return the old HashMap, if any
   * 
   * @see Map#put
   */
  public HashMap putMap( Object mapKey, HashMap itemMap )
  {
    // Replaces the whole inner map without merging; an empty map put here is kept under either
    // policy.
    return (HashMap) this.map.put( mapKey, itemMap );
  }

  /**
   * Removes and returns the item map for the given key in this MapOfMaps.
   * 
   * @param mapKey
   *          the key to retrieve the HashMap for
   * 
   * @return the HashMap mapped to by key
   * 
   * @see Map#remove
   */
  public HashMap removeMap( Object mapKey )
  {
    return (HashMap) this.map.remove( mapKey );
  }

  /**
   * Basic API semantics are identical to Map.
   * 
   * @see Map#values
   */
  public Collection values()
  {
    // A live view of the inner maps.
    return this.map.values();
  }

  private final HashMap map = new HashMap();
  private final boolean removeEmptyMaps;
}
