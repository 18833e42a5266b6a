/*
 * A user account that can report whether it has administrator rights.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface AccountUser extends Account
{
  public boolean isAdmin() throws DataException;
}
