/*
 * Page object for the workflow tracker gadget, whose getHtml returns the markup the gadget stores
 * in xmlInit.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;

/**
 * The page object for the WorkflowTrackerGadget.
 */
public class WorkflowTrackerPage extends GadgetPage
{
  public WorkflowTrackerPage(String strError)
  {
    super(strError);
  }

  public WorkflowTrackerPage(HttpClient client)
  {
    super(client);
  }  
  
  public String getHtml()
  {
    return xmlInit;
  }
  
  /**
   * Stays empty until WorkflowTrackerGadget.updatePage copies in the table control's init HTML, so
   * a page built from an error message returns "".
   */
  String xmlInit = "";
}
