/*
 * Page object that carries a paging size for the MRU preferences, built either from an error
 * message or from a client through the PortalPage constructors.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.PortalPage;

/**
 * The page object for the MRU preferences.
 */
public class MRUPrefsPage extends PortalPage
{
  /**
   * Package-private and never assigned in this class, so getPagingSize returns 0 unless code in
   * the same package sets it.
   */
  int pagingSize = 0;
  
  public MRUPrefsPage(String strError)
  {
    super(strError);
  }

  public MRUPrefsPage(HttpClient client)
  {
    super(client);
  }
  
  public int getPagingSize()
  {
    return pagingSize;
  }
}
