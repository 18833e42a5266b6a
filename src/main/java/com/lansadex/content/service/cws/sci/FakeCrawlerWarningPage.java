/*
 * Admin page that shows a single warning and never lets the user move past it. The editor passes
 * in an already localized title and instructions plus a help key. getContent builds the warning
 * markup, and validatePage rejects every value map, so a wizard that contains this page cannot be
 * completed.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.StringResource;
import com.lansadex.content.service.cws.CwsConstants;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.IAdminPage;
import com.lansadex.remote.sci.SciLabelElement;
import com.lansadex.remote.sci.SciPage;
import com.lansadex.remote.sci.TypeStyle;
import com.lansadex.remote.sci.ValidationException;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

public class FakeCrawlerWarningPage
  implements IAdminPage
{
  String title;
  String instructions;
  String helpURI;
  Locale locale;

  public FakeCrawlerWarningPage(String title, String instructions, String helpURI, Locale locale)
  {
    this.title = title;
    this.instructions = instructions;
    this.helpURI = helpURI;
    this.locale = locale;
  }

  public String getTitle()
    throws ServiceException
  {
    return this.title;
  }

  public String getInstructions()
    throws ServiceException
  {
    return this.instructions;
  }

  public String getImageURI()
    throws ServiceException
  {
    // No image is shown for this page.
    return null;
  }

  public String getHelpURI()
    throws ServiceException
  {
    return this.helpURI;
  }

  /**
   * pageIndex and pageValues are ignored, so every call produces the same one-label page built
   * from the localized warning string.
   */
  public String getContent(int pageIndex, NamedValueMap pageValues)
    throws ServiceException
  {
    SciPage page = new SciPage();
    SciLabelElement warningLabel = new SciLabelElement(StringResource.get("sci.crawler.fake.warningMessage", this.locale), TypeStyle.STYLE_IMPORTANT);
    page.add(warningLabel);
    return page.toString();
  }

  public void validatePage(NamedValueMap values) throws ValidationException, ServiceException
  {
    // Thrown on every call, whatever the values, using the wrong-data-source error constant.
    throw new ValidationException(CwsConstants.WRONG_DATA_SOURCE_ERROR);
  }
}
