package com.lansadex.content.service.om.client;

/**
 *  This class represents essential object migration session state.
 */

public class MigrationSession
{

  /**
   * Public and mutable; MigrationClient sets it once, after validating it as positive.
   */
  public int                    userId;

  public MigrationSession()
  {
  }

  public MigrationSession(int user)
  {
    userId = user;
  }

  /**
   * Only the user ID is shown, which keeps the output short for logs.
   */
  public String toString()
  {
    return "{ userId=" + userId + " }";
  }

}
