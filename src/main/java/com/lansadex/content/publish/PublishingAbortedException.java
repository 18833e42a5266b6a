/*
 * PublishingException subtype for aborted publishing, with the same constructors: none, a message,
 * or message plus reason.
 */
package com.lansadex.content.publish;

public class PublishingAbortedException
  extends PublishingException
{
  public PublishingAbortedException() {}
  
  public PublishingAbortedException(String message)
  {
    super(message);
  }
  
  public PublishingAbortedException(String message, String reason)
  {
    super(message, reason);
  }
}
