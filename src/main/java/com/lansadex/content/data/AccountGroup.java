/*
 * Group account that can test whether a user belongs to it and iterate its members.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Iterator;

public interface AccountGroup extends Account
{
  public boolean hasUser(AccountUser theUser) throws DataException;

  public Iterator getGroupMembers() throws DataException;
}
