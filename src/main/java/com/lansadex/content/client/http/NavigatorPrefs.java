/*
 * Holds a set of Navigator sort, paging and category display choices as public fields with no
 * validation.
 */
package com.lansadex.content.client.http;

public class NavigatorPrefs
{
  // members
  public int primarySort;
  public int secondarySort;
  public boolean reversePrimary;
  public boolean reverseSecondary;
  public int pagingSize;
  public int showCategory;

  public NavigatorPrefs()
  {
    // Defaults are primary sort 0, secondary sort 6 (written as 7-1), neither reversed, 20 per
    // page and showCategory 0xFFFFFF.
    this(0, 7-1, false, false, 20, 0xFFFFFF);
  }
  public NavigatorPrefs(int primary, int secondary, boolean reversePrimary, boolean reverseSecondary, int pagingSize, int showCategory)
  {
    this.primarySort = primary;
    this.secondarySort = secondary;
    this.reversePrimary = reversePrimary;
    this.reverseSecondary = reverseSecondary;
    this.pagingSize = pagingSize;
    this.showCategory = showCategory;
  }
}
