/*
 * Base ContentException for publishing errors; the two-argument form passes a reason, which
 * TemplateNotPublishableException uses as a string resource key.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentException;

public class PublishingException
  extends ContentException
{
  public PublishingException() {}
  
  public PublishingException(String message)
  {
    super(message);
  }
  
  public PublishingException(String message, String reason)
  {
    super(message, reason);
  }
}
