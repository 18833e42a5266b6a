package com.lansadex.util;

import java.util.Comparator;

/**
 * A Comparator based on the compareTo() method of Objects.
 *  
 */
public class DefaultComparator implements Comparator
{
  /**
   * Equivalent to <code>((Comparable)o1).compareTo(o2)</code>.
   * 
   * @see Comparator#compare
   */
  public int compare( Object o1, Object o2 )
  {
    // Throws ClassCastException if o1 is not Comparable; null o1 throws NullPointerException.
    return ( (Comparable) o1 ).compareTo( o2 );
  }
}
