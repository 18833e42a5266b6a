package com.lansadex.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * FilterGroup is a Filter implementation used to aggregate a collection of
 * Filters and accept an Object only if it is accepted by ALL or ANY of the
 * member Filters, depending on the value of its <code>criteria</code>
 * attribute.
 *  
 */
public class FilterGroup implements Filter
{

  /**
   * Null constructor for FilterGroup sets criteria value to
   * FILTER_GROUP_CRITERIA_AND; AND semantics are the default value for
   * criteria.
   * 
   * @see #FILTER_GROUP_CRITERIA_AND
   */
  public FilterGroup()
  {
    this.criteria = FILTER_GROUP_CRITERIA_AND;
  }

  /**
   * Constructor for FilterGroup allowing specification of the criteria value.
   * 
   * @param criteria
   *          the criteria that determine acceptance by this FilterGroup.
   * 
   * @see #FILTER_GROUP_CRITERIA_AND
   * @see #FILTER_GROUP_CRITERIA_OR
   */
  public FilterGroup( int criteria )
  {
    // The value is not validated; an unknown criteria makes accept reject everything and print a
    // message.
    this.criteria = criteria;
  }

  /**
   * Adds a Filter
   * 
   * @param filter
   *          the filter in question
   */
  public void add( Filter filter )
  {
    // Filters are checked in insertion order, and duplicates are kept.
    this.filters.add( filter );
  }

  /**
   * Returns whether entry should be accepted or not.
   * 
   * @param entry
   *          the entry to be checked
   * 
   * @return whether Object entry should be accepted
   */
  public boolean accept( Object entry )
  {
    boolean boolReturn;
    switch ( this.criteria )
    {
      case FILTER_GROUP_CRITERIA_AND:
        boolReturn = this.andAccept( entry );
        break;
      case FILTER_GROUP_CRITERIA_OR:
        boolReturn = this.orAccept( entry );
        break;
      default:
        boolReturn = false;
        System.out.println( "FilterGroup.java: invalid critera type" );
        break;
    }
    return boolReturn;
  }

  private boolean andAccept( Object entry )
  {
    // An empty AND group accepts everything.
    if ( this.filters.isEmpty() ) return true;

    Iterator it = this.filters.iterator();
    Filter currentFilter;

    while ( it.hasNext() )
    {
      currentFilter = (Filter) it.next();
      // Stops at the first rejection, so later filters are not called.
      if ( !currentFilter.accept( entry ) ) return false;
    }
    return true;
  }

  private boolean orAccept( Object entry )
  {
    // An empty OR group rejects everything.
    if ( this.filters.isEmpty() ) return false;

    Iterator it = this.filters.iterator();
    Filter currentFilter;

    while ( it.hasNext() )
    {
      currentFilter = (Filter) it.next();
      // Stops at the first acceptance.
      if ( currentFilter.accept( entry ) ) return true;
    }
    return false;
  }

  protected List filters = new ArrayList();
  protected int criteria = FILTER_GROUP_CRITERIA_AND;

  /**
   * Determines that a given instance will only be accepted if it is accepted
   * by ALL member filters in this FilterGroup.
   * 
   */
  public static final int FILTER_GROUP_CRITERIA_AND = 0;

  /**
   * Determines that a given instance will only be accepted if it is accepted
   * by ANY member filters in this FilterGroup.
   * 
   */
  public static final int FILTER_GROUP_CRITERIA_OR = 1;
}
