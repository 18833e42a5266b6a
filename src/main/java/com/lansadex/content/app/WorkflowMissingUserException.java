package com.lansadex.content.app;

import com.lansadex.content.ContentException;

/**
* Exception when a step that we need a user for does not have a user.
*
*/
public class WorkflowMissingUserException extends ContentException
{
  /**
   * Pass in a single String; is used as a component of the message thrown.
   */
  public WorkflowMissingUserException(String stage)
  {
    // The params are set after the super call, as the stage cannot be placed in an array within
    // it.
    super( null, "WorkflowMissingUserException", null);
    params = new String[1];
    params[0] = stage;
  }

}
