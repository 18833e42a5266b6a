package com.lansadex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Read-only view over an ordered list of maps; for any key the first map in the list that contains
 * it supplies the value. Subclasses manage the list through the protected addMap, removeMap and
 * clearMaps methods, while every mutator of the Map interface throws.
 */
public abstract class SuccessionMapBase implements Map
{
  public SuccessionMapBase()
  {
    // list of maps, the first map is searched first then the
    // next and so on. A subsequent depth search of a key in
    // a map overrides the same key in a successor map
    mapList
     = new ArrayList();
  }

  /**
   * @return the number of elements in this map
   */
  public int size()
  {
    // Counts the merged key set, so a key present in several component maps counts once; with maps
    // {a,b} and {b,c} the size is 3, not 4.
    return keySet().size();
  }

  /**
   * @return true if the map is empty
   */
  public boolean isEmpty()
  {
    boolean result = true;

    for(Iterator iter = mapList.iterator(); iter.hasNext(); )
    {
      if(((Map)(iter.next())).isEmpty()==false)
      {
        result = false;
        break;
      }
    }

    return result;
  }

  /**
   * @param key
   * @return - true if the map contains the argument as a key
   */
  public boolean containsKey( Object key )
  {
    boolean result = false;

    for(Iterator iter = mapList.iterator(); iter.hasNext(); )
    {
      Map currentMap = (Map)(iter.next());

      if( currentMap.containsKey( key ) )
      {
        result = true;
        break;
      }
    }

    return result;
  }

  /**
   * @param value - a candidate value
   * @return true if the map defines the argument as one of its values
   */
  public boolean containsValue( Object value )
  {
    boolean result = false;
    // Also matches values that are hidden by an earlier map holding the same key, so this can be
    // true for a value that get never returns.
    for(Iterator iter = mapList.iterator(); iter.hasNext(); )
    {
      Map currentMap = (Map)(iter.next());

      if( currentMap.containsValue( value ) )
      {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * @param key
   * @return the value of that particular key
   */
  public Object get( Object key )
  {
    Object result = null;

    for(Iterator iter = mapList.iterator(); iter.hasNext(); )
    {
      Map currentMap = (Map)(iter.next());

      // containsKey rather than a null check on get, so a key mapped to null in an earlier map
      // still hides the same key in a later map.
      if( currentMap.containsKey( key ) )
      {
        result = currentMap.get( key );
        break;
      }
    }

    // Returns null both when no map holds the key and when the first map holding it maps it to
    // null.
    return result;
  }

  /**
   * @param key
   * @param value
   * @throws UnsupportedOperationException - this map is immutable
   */
  public Object put( Object key, Object value )
  {
    throw new UnsupportedOperationException( immutableError );
  }

  /**
   * @param key
   * @throws UnsupportedOperationException - this map is immutable
   */
  public Object remove( Object key )
  {
    throw new UnsupportedOperationException( immutableError );
  }

  /**
   * @param t - a given map
   * @throws UnsupportedOperationException - this map is immutable
   */
  public void putAll( Map t )
  {
    throw new UnsupportedOperationException( immutableError );
  }

  /**
   * @throws UnsupportedOperationException - this map is immutable
   */
  public void clear()
  {
    throw new UnsupportedOperationException( immutableError );
  }

  /**
   * @return the set of keys of this map
   */
  public Set keySet()
  {
    Set result = new HashSet();

    for(Iterator iter = mapList.iterator(); iter.hasNext(); )
      result.addAll( ((Map)(iter.next())).keySet() );

    return Collections.unmodifiableSet( result );
  }

  /**
   * @return the collection of values of this map
   */
  public Collection values()
  {
    // Values are looked up through get, so each key gives only its winning value; duplicates
    // across distinct keys remain because the result is a list.
    Collection result = new ArrayList();
    Iterator iter = keySet().iterator();
    while(iter.hasNext())
      result.add( get( iter.next() ) );

    return Collections.unmodifiableCollection(result);
  }

  /**
   * @return the set of Map.Entries in this map
   */
  public Set entrySet()
  {
    Map collector = new HashMap();

    // walk backwards so entries of earlier maps replace those of later maps
    for(ListIterator mapIter = mapList.listIterator(mapList.size());
      mapIter.hasPrevious();)
    {
      Map currentMap = (Map)(mapIter.previous());

      for(Iterator entryIter = currentMap.entrySet().iterator();
        entryIter.hasNext();)
      {
        Map.Entry entry = (Map.Entry)entryIter.next();
        collector.put(entry.getKey(), entry);
      }
    }

    // Each stored entry is the component map's own entry object, so its equality and hash come
    // from that map's entry class.
    return Collections.unmodifiableSet( new HashSet(collector.values()) );
  }

  /**
   * @param o - a candidate map
   * @return true if the argument is a map with the same entries as this map
   */
  public boolean equals(Object o)
  {
    boolean result = false ;

    if( o == null )
      return false;

    try
    {
      // Compares entry sets, so any Map with the same winning entries is equal; a non-Map argument
      // is caught by the ClassCastException handler and yields false.
      result = entrySet().equals(((Map)o).entrySet());
    }
    catch( ClassCastException e )
    {
      // expected, result will be false
    }

    return result ;
  }

  /**
   * @return the hash code of this map
   */
  public int hashCode()
  {
    // Sums entry hashes as java.util.Map specifies, keeping hashCode consistent with equals
    // against other Map implementations.
    int sum = 0 ;
    Iterator iter = entrySet().iterator();

    while( iter.hasNext() )
      sum += iter.next().hashCode();

    return sum ;
  }

  protected void addMap( Map component )
  {
    mapList.add( component );
  }
  /**
   * Inserting at index 0 gives the new map precedence over all existing ones.
   */
  protected void addMap( int index, Map component )
  {
    mapList.add( index, component );
  }

  protected Map removeMap( int index )
  {
    return (Map)mapList.remove( index );
  }

  protected void clearMaps()
  {
    mapList.clear();
  }

  private List mapList;

  // an error message string
  private static final String immutableError = 
    "virtual map is not mutable";
}
