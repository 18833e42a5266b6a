/*
 * Page object for the submission gadget: the factory builds it from an error message, and
 * updatePage builds it from the gadget itself, each passed straight to ListPage.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;

/**
 * The page object for the SubmissionGadget.
 */
public class SubmissionPage extends ListPage
{
  public SubmissionPage(String strError)
  {
    super(strError);
  }

  public SubmissionPage(HttpClient client)
  {
    super(client);
  }

}
