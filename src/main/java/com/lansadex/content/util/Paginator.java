/*
 * Pages through a private copy of a collection using a start index and a page size. A PageFilter
 * can narrow the copy into a separate filtered list, and a PageValidator can check items page by
 * page. Every operation goes through getList, which returns the filtered list when there is one
 * and the full copy otherwise. getPage first runs the validator over the current page, removing
 * rejected items from that list, then clamps the index and returns a window.
 */
package com.lansadex.content.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Paginator
{
  // lazily resolved class object for the logger
  static Class paginatorClass;

  private static final Log LOG = LogFactory.getLog(
    paginatorClass == null ? (paginatorClass = loadClass("com.lansadex.content.util.Paginator")) : paginatorClass);

  private ArrayList items = null;

  private ArrayList filtered = null;

  private int index = 0;

  private int pageSize = 10;

  public static final int DEFAULT_PAGE_SIZE = 20;

  private PageFilter pageFilter = null;

  private PageValidator pageValidator = null;

  public Paginator(Collection items)
  {
    this(items, 0, 20);
  }

  public Paginator(Collection items, int start)
  {
    this(items, start, 20);
  }

  /**
   * A start past the end moves back one page from the end, then is clamped at 0. For example, 25
   * items with start 40 and page size 20 give index 5.
   */
  public Paginator(Collection c, int start, int pageSize)
  {
    this.items = new ArrayList(c);
    this.index = start;
    this.pageSize = pageSize;

    if (this.index > this.items.size()) {
      this.index = (this.items.size() - this.pageSize);
    }
    if (this.index < 0)
      this.index = 0;
  }

  public List getPage()
  {
    validateList();
    ArrayList useList = getList();
    int size = useList.size();

    // An index at or past the end shows the last full page. For example, 25 items with size 10 and
    // index 30 move the index to 15.
    if (this.index >= size)
    {
      if (size > this.pageSize)
        this.index = (size - this.pageSize);
      else {
        this.index = 0;
      }
    }

    int toIndex = this.index + this.pageSize;
    if (toIndex > size)
      toIndex = size;

    // The result is a subList view of the internal list, not a copy.
    return useList.subList(this.index, toIndex);
  }

  private void validateList()
  {
    if (this.pageValidator == null)
      return;
    ArrayList useList = getList();
    int size = useList.size();

    int stopItem = this.index + this.pageSize;
    // After a removal, both size and i step back so the item shifted into slot i is checked. The
    // window still ends at index plus pageSize, so later items slide in to fill the page.
    for (int i = this.index; (i < stopItem) && (i < size); i++)
    {
      Object obj = useList.get(i);
      if (!this.pageValidator.validItem(obj))
      {
        useList.remove(i);

        size--;
        i--;
      }
    }
  }

  public void setValidator(PageValidator validator)
  {
    this.pageValidator = validator;
  }

  public void next()
  {
    // Advances only when another page starts before the end, so the index never moves past the
    // last page.
    if (this.index + this.pageSize < getList().size())
      this.index += this.pageSize;
  }

  public void back()
  {
    this.index -= this.pageSize;
    if (this.index < 0)
      this.index = 0;
  }

  public int getCurrentPage()
  {
    // Page numbers are 1-based: index 25 with page size 10 is page 3.
    return this.index / this.pageSize + 1;
  }

  public int getPageCount()
  {
    int size = getList().size();
    // Rounds up, so 25 items at size 10 give 3 pages, and an empty list gives 0.
    int count = size / this.pageSize;
    if (size % this.pageSize != 0)
      count++;
    return count;
  }

  public void gotoFirstPage()
  {
    this.index = 0;
  }

  public void gotoLastPage()
  {
    // max turns a page count of 0 into page 1, which sets the index to 0.
    gotoPage(Math.max(1, getPageCount()));
  }

  public void gotoPage(int page)
  {
    int pages = getPageCount();
    if (page <= pages)
      this.index = ((page - 1) * this.pageSize);
    else
      LOG.info("bad page number");
  }

  public int getPageIndex()
  {
    return this.index;
  }

  public int getPageSize()
  {
    return this.pageSize;
  }

  public int size()
  {
    return getList().size();
  }

  public void setPageSize(int size)
  {
    this.pageSize = size;
  }

  /**
   * An index that is not below the current list size is ignored.
   */
  public void setIndex(int index)
  {
    if (index < getList().size())
      this.index = index;
  }

  public void sort(Comparator c)
  {
    // Only the list in use is sorted, so sorting while filtered leaves the full copy's order
    // unchanged after unFilter.
    Collections.sort(getList(), c);
  }

  public void setPageFilter(PageFilter pageFilter)
  {
    this.pageFilter = pageFilter;
  }

  public void applyFilter()
  {
    applyFilter(this.pageFilter);
  }

  /**
   * Filters the list currently in use, so successive filters narrow the result further, and
   * unFilter brings back the full copy. If the index lies past the new size, it moves to the last
   * page.
   */
  public void applyFilter(PageFilter filter)
  {
    if ((filter == null) || (this.items == null)) {
      return;
    }

    ArrayList list = getList();

    ArrayList newList = new ArrayList();

    Iterator iter = list.iterator();
    while (iter.hasNext())
    {
      Object item = iter.next();
      if (filter.showItem(item))
        newList.add(item);
    }
    this.filtered = newList;
    if (this.filtered.size() < this.index)
      gotoLastPage();
  }

  public void unFilter()
  {
    this.filtered = null;
  }

  private ArrayList getList()
  {
    return this.filtered == null ? this.items : this.filtered;
  }

  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Both base classes accept every item; subclasses change this by overriding validItem or
   * showItem.
   */
  public static class PageValidator
  {
    protected boolean validItem(Object item)
    {
      return true;
    }
  }

  public static class PageFilter
  {
    protected boolean showItem(Object item)
    {
      return true;
    }
  }
}
