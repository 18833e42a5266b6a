/*
 * Reports a template that cannot be published; getMessage does not use the constructor's message
 * text but formats the string resource keyed "PublishingTemplateNotPublishable" with the
 * template's name.
 */
package com.lansadex.content.publish;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.Publishable;

public class TemplateNotPublishableException
  extends PublishingException
{
  protected String name;
  
  public TemplateNotPublishableException(String a_message, Publishable a_template)
  {
    super(a_message, "PublishingTemplateNotPublishable");
    
    this.name = a_template.getName("UnknownTemplate");
  }
  
  public String getMessage()
  {
    return StringResource.get(this.reason, this.name);
  }
}
