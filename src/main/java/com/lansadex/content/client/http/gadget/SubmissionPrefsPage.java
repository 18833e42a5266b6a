package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;
import com.lansadex.content.client.http.NavigatorUiHelper;
import com.lansadex.content.client.http.PortalPage;

import java.util.List;

/**
 * The portal page object for the preferences for the SubmissionGadget.
 */
public class SubmissionPrefsPage extends PortalPage
{
  public SubmissionPrefsPage(String strError)
  {
    super(strError);
  }

  public SubmissionPrefsPage(HttpClient client)
  {
    super(client);
  }

  /**
   * Get the collection of templates selected for the gadget.
   * 
   * @return the collection of selected templates where each element is an instance of
   *         NavigatorUiHelper.ContentTypeUiItem, may be NULL if the page was not populated.
   */
  public List getSelectedTemplates()
  {
    return selTemplatesList;
  }

  /**
   * Get the collection of mandatory templates that are used in community portal.
   * 
   * @return the collection of mandatory templates, if the reference is NULL then no mandatory templates are
   *         defined in community.
   */
  public List getMandatoryTemplates()
  {
    return mandTemplatesList;
  }

  /**
   * Get a list of the selected template ids.
   */
  public String getSelectedTemplateIds()
  {
    // Builds a query-string fragment with a count plus an id and checked flag per index; e.g. two
    // items give
    // "&totalItemCount=2&itemId0=..&isCheckedItem0=true&itemId1=..&isCheckedItem1=true". Throws if
    // the list was never populated.
    String selTemplates = "&totalItemCount=" + selTemplatesList.size();

    for (int i = 0; i < selTemplatesList.size(); i++)
    {
      NavigatorUiHelper.ContentTypeUiItem template = (NavigatorUiHelper.ContentTypeUiItem) selTemplatesList
          .get(i);

      selTemplates = selTemplates + "&itemId" + i + "=" + template.id;
      selTemplates = selTemplates + "&isCheckedItem" + i + "=true";
    }

    return selTemplates;
  }

  // The selected and mandatory templates.
  //
  List selTemplatesList  = null;
  List mandTemplatesList = null;
}
