package com.lansadex.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This is a convenience class that wraps a java.util.Map with the java.util.Map
 * interface, and delegates all calls to the underlying delegate. Thus a wrapped
 * map has the same behavior as the underlying map.
 *
 * This base class can be sub-classed so that users may override just a single
 * or some semantic.
 */
public class WrappedMap implements Map
{
  /**
   * Holds the given map by reference; every call is passed through, so subclasses override only
   * the methods whose behaviour they change.
   */
  public WrappedMap( Map theDelegate )
  {
    this.theDelegate = theDelegate;
  }

  public int size()
  {
    return this.theDelegate.size();
  }

  public boolean isEmpty()
  {
    return this.theDelegate.isEmpty();
  }

  public boolean containsKey( Object key )
  {
    return this.theDelegate.containsKey( key );
  }

  public boolean containsValue( Object value )
  {
    return this.theDelegate.containsValue( value );
  }

  public Object get( Object key )
  {
    return this.theDelegate.get( key );
  }

  public Object put( Object key, Object value )
  {
    return this.theDelegate.put( key, value );
  }

  public Object remove( Object key )
  {
    return this.theDelegate.remove( key );
  }

  public void putAll( Map t )
  {
    this.theDelegate.putAll( t );
  }

  public void clear()
  {
    this.theDelegate.clear();
  }

  /**
   * The returned views belong to the delegate, so changes made through them skip any overridden
   * put or remove in a subclass.
   */
  public Set keySet()
  {
    return this.theDelegate.keySet();
  }

  public Collection values()
  {
    return this.theDelegate.values();
  }

  public Set entrySet()
  {
    return theDelegate.entrySet();
  }

  public boolean equals( Object o )
  {
    return this.theDelegate.equals( o );
  }

  public int hashCode()
  {
    return  this.theDelegate.hashCode();
  }

  protected Map theDelegate;
}
