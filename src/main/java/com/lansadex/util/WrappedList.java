/*
 * Forwards every java.util.List call to one held list, so a wrapper acts just as that list does
 * until a subclass overrides a method. Each method calls the delegate's method of the same name
 * and returns its result unchanged. The only state is the delegate reference, shared by all calls.
 */
package com.lansadex.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This is a convenience class that wraps a java.util.List with the java.util.List
 * interface, and delegates all calls to the underlying delegate. Thus a wrapped
 * list has the same behavior as the underlying list.
 *
 * This base class can be sub-classed so that users may override just a single
 * or some semantic.
 */
public class WrappedList implements List
{

  /**
   * Keeps the reference without copying, so changes made straight on the passed list show through
   * this wrapper, and the other way round; a null list makes each later call throw
   * NullPointerException.
   */
  public WrappedList(List theDelegate)
  {
    this.theDelegate = theDelegate;
  }

  public void add( int index, Object element )
  {
    this.theDelegate.add( index, element );
  }

  public boolean add( Object o )
  {
    return this.theDelegate.add( o );
  }

  public boolean addAll( Collection c )
  {
    return this.theDelegate.addAll( c );
  }

  public boolean addAll( int index, Collection c )
  {
    return this.theDelegate.addAll( index, c );
  }

  public void clear()
  {
    this.theDelegate.clear();
  }

  public boolean contains( Object o )
  {
    return this.theDelegate.contains( o );
  }

  public boolean containsAll( Collection c )
  {
    return this.theDelegate.containsAll( c );
  }

  /**
   * Equality and hash both come from the delegate, so a wrapper over [1, 2] equals any list
   * holding 1 then 2.
   */
  public boolean equals( Object o )
  {
    return this.theDelegate.equals( o );
  }

  public Object get( int index )
  {
    return this.theDelegate.get( index );
  }

  public int hashCode()
  {
    return this.theDelegate.hashCode();
  }

  public int indexOf( Object o )
  {
    return this.theDelegate.indexOf( o );
  }

  public boolean isEmpty()
  {
    return this.theDelegate.isEmpty();
  }

  /**
   * The iterators and subList returned here are the delegate's own, so remove or set through them
   * skips any add, remove or set a subclass overrides.
   */
  public Iterator iterator()
  {
    return this.theDelegate.iterator();
  }

  public int lastIndexOf( Object o )
  {
    return this.theDelegate.lastIndexOf( o );
  }

  public ListIterator listIterator()
  {
    return this.theDelegate.listIterator();
  }

  public ListIterator listIterator( int index )
  {
    return this.theDelegate.listIterator( index );
  }

  public Object remove( int index )
  {
    return this.theDelegate.remove( index );
  }

  public boolean remove( Object o )
  {
    return this.theDelegate.remove( o );
  }

  public boolean removeAll( Collection c )
  {
    return this.theDelegate.removeAll( c );
  }

  public boolean retainAll( Collection c )
  {
      return this.theDelegate.retainAll( c );
  }

  public Object set( int index, Object element )
  {
    return this.theDelegate.set( index, element );
  }

  public int size()
  {
    return this.theDelegate.size();
  }

  public List subList( int fromIndex, int toIndex ) 
  {
    return this.theDelegate.subList( fromIndex, toIndex );
  }

  public Object[] toArray()
  {
    return this.theDelegate.toArray();
  }

  public Object[] toArray( Object[] a )
  {
    return this.theDelegate.toArray( a );
  }

  /**
   * Protected so subclasses can reach or replace the wrapped list.
   */
  protected List theDelegate;
}
