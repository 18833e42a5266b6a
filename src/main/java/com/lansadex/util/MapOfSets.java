package com.lansadex.util;

import com.lansadex.content.util.ToString;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * MapOfSets is a composition of a keyed Map with a Set in the value-side of the
 * resulting map.
 * <p>
 * To use the MapOfSets class, you should provide a set key and an item for
 * all operations (adds,removes,contains) and values are stored in an
 * essentially unordered set.
 * <p>
 * An additional argument <code>removeEmptySets</code> specifies how
 * internal sets which are empty are treated. If false, the internal sets always
 * persist. If true, they are removed from MapOfSets when they become empty.
 *  
 */
public final class MapOfSets
{
  private final HashMap map = new HashMap();
  private final boolean removeEmptySets;

  /**
   * Constructs a new MapOfSets which will not remove empty internal sets.
   */
  public MapOfSets()
  {
    this( false );
  }

  /**
   * Constructs a new MapOfSets allowing specification of the removeEmptySets
   * policy.
   * 
   * @param removeEmptySets
   *          how to treat empty internal sets
   */
  public MapOfSets( boolean removeEmptySets )
  {
    this.removeEmptySets = removeEmptySets;
  }

  /**
   * Tests the existence of the provided value in a set mapped to by the given
   * key in MapOfSets.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * @param itemKey
   *          the item to look for in the set mapped by setKey
   * @return true is item with itemKey is in set mapped by setKey
   */
  public boolean contains( Object setKey, Object itemKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    // A missing set and an absent item both give false.
    return ( itemSet != null && itemSet.contains( itemKey ) );
  }

  /**
   * Adds the provided value to a set mapped to by the given key in MapOfSets.
   * If the set did not exist, it will be created.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * @param itemKey
   *          the key to be added to the matching set
   * 
   * @return true if the item did not exist in the set
   */
  public boolean add( Object setKey, Object itemKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    if ( itemSet == null )
    {
      // Sets are created lazily by add, even when the item later turns out to be a duplicate.
      itemSet = new HashSet( 11 );
      this.map.put( setKey, itemSet );
    }
    return itemSet.add( itemKey );
  }

  /**
   * Adds all Objects in the Collection itemKeys to the set mapped by the given
   * setKey. If removeEmptySets is true and itemKeys is empty, nothing is done
   * and true is returned; otherwise the set is created if it did not exist.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * @param itemKeys
   *          a Collection of items to be added to the given key mapping
   * 
   * @return true if any item was added to the set, or if itemKeys was empty
   *         and removeEmptySets is true
   * 
   * @see Set#addAll
   */
  public boolean addAll( Object setKey, Collection itemKeys )
  {
    // Avoids creating an empty set that this policy would not keep.
    if ( removeEmptySets && itemKeys.isEmpty() ) return true;

    Set itemSet = (Set) this.map.get( setKey );
    if ( itemSet == null )
    {
      itemSet = new HashSet();
      this.map.put( setKey, itemSet );
    }
    // An empty itemKeys with the keep policy still creates an empty set and returns false.
    return itemSet.addAll( itemKeys );
  }

  /**
   * Removes the given item from the set associated with the given key. If
   * removeEmptySets is true, a set left empty by the removal is removed from
   * MapOfSets.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * @param itemKey
   *          the key to be removed from the matching set
   * 
   * @return true if the item was present in the set and has been removed.
   */
  public boolean remove( Object setKey, Object itemKey )
  {
    boolean found = false;
    Set itemSet = (Set) this.map.get( setKey );
    if ( itemSet != null )
    {
      found = itemSet.remove( itemKey );
      if ( removeEmptySets && itemSet.isEmpty() )
        this.map.remove( setKey );
    }
    return found;
  }

  /**
   * Removes all sets from MapOfSets.
   * 
   * @see Map#clear
   */
  public void clear()
  {
    this.map.clear();
  }

  /**
   * Returns an Iterator over the elements contained in the set maintained by
   * the given key in MapOfSets. If no set exists for setKey, the iterator
   * returned is Collections.EMPTY_SET.iterator().
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return an Iterator over the elements of the set maintained by the given
   *         key.
   */
  public Iterator iterator( Object setKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    // Returns an iterator over the live set, so its remove bypasses the removeEmptySets cleanup.
    return ( itemSet == null ) ? Collections.EMPTY_SET.iterator() : itemSet.iterator();
  }

  /**
   * Checks whether the set for the given key is missing or empty.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * @return true if there is no set for setKey or the set is empty
   */
  public boolean isEmptySet( Object setKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    return itemSet == null || itemSet.isEmpty();
  }

  /**
   * Returns the number of items in the set mapped to by the given key.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return the size of the set, or 0 if there is no set for setKey.
   */
  public int sizeOfSet( Object setKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    return ( itemSet == null ) ? 0 : itemSet.size();
  }

  /**
   * Tests if a set exists for the given key in MapOfSets.
   * 
   * @param setKey
   *          the name of the key to test for existence in MapOfSets
   * @return whether setKey is in MapOfSets
   */
  public boolean containsSet( Object setKey )
  {
    Object object = this.map.get( setKey );
    // True even for an empty set that is still kept.
    return object != null;
  }

  /**
   * Returns the set in MapOfSets associated with the given key.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return the Set extracted from MapOfSets, or <code>null</code> if no set
   *         exists for the given key.
   */
  public Set getSet( Object setKey )
  {
    Set itemSet = (Set) this.map.get( setKey );
    // The live set is returned; changes to it skip the removeEmptySets policy.
    return itemSet;
  }

  /**
   * Maps the given set to setKey. If removeEmptySets is true and the set is
   * empty, the mapping for setKey is removed instead.
   * 
   * @return the set previously mapped to setKey, if any
   */
  public Set putSet( Object setKey, Set itemSet )
  {
    // Under removeEmptySets, an empty set removes the mapping instead, keeping the rule that no
    // empty set is stored.
    if ( removeEmptySets && itemSet.isEmpty() ) return (Set) this.map.remove( setKey );
    return (Set) this.map.put( setKey, itemSet );
  }

  /**
   * Removes and returns the set in MapOfSets associated with the given key.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return the Set which was removed for the given key in MapOfSets.
   */
  public Set removeSet( Object setKey )
  {
    return (Set) this.map.remove( setKey );
  }

  /**
   * Returns the first item in the set in MapOfSets associated with the given
   * key. The first item in a set is always the first object in the Set's
   * Iterator. You can assume nothing else about which item may be returned from
   * this method.
   * <p>
   * Unlike removeFirst, getFirst does not modify MapOfSets in anyway.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return the first object in the set mapped to by the given key
   * 
   * @see #removeFirst
   */
  public Object getFirst( Object setKey )
  {
    Object first = null;
    Set set = (Set) this.map.get( setKey );
    if ( set != null && set.size() > 0 )
    {
      // The choice depends on hash iteration order and is not stable across changes.
      first = set.iterator().next();
    }
    return first;
  }

  /**
   * Removes and returns the first item in the set in MapOfSets associated with
   * the given key. The first item in a set is always the first object in the
   * Set's Iterator. You can assume nothing else about which item may be
   * returned from this method. If removeEmptySets is true and the underlying
   * Set becomes empty, the Set is removed. If removeEmptySets is false, the
   * empty set persists in MapOfSets.
   * 
   * @param setKey
   *          the key to retrieve the set for
   * 
   * @return the first object in the set mapped to by the given key
   * 
   * @see Set#iterator
   */
  public Object removeFirst( Object setKey )
  {
    Object first = null;
    Set itemSet = (Set) this.map.get( setKey );
    if ( itemSet != null && itemSet.size() > 0 )
    {
      Iterator iterator = itemSet.iterator();
      first = iterator.next();
      // Removes through the iterator so the set changes without a second lookup.
      iterator.remove();
      // The set is checked again after removal so the empty-set policy holds.
      if ( removeEmptySets && itemSet.size() == 0 )
        this.map.remove( setKey );
    }
    return first;
  }

  /**
   * getMap returns a "raw" view of the Map stored internally in MapOfSets.
   * 
   * @return the internal Map maintained by MapOfSets.
   */
  public Map getMap()
  {
    return this.map;
  }

  /**
   * Returns a String representation of this object produced by ToString.
   * 
   * @return String representation of the object.
   */
  public String toString()
  {
    // Formatting is left to ToString, called with this class.
    return ToString.toString( this, MapOfSets.class );
  }
};
