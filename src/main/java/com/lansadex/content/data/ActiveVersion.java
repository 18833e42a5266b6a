/*
 * Current version of an item, exposing its checkout state (holder, date, exclusivity) and the
 * checkout, checkin and uncheckout commands that move it into and out of checkout.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Date;

public interface ActiveVersion extends Version
{
  // Get information about checkouts
  public boolean isCheckedOut() throws DataException;
  public boolean isExclusiveCheckout() throws DataException;
  public AccountUser getCheckoutUser() throws DataException;
  public Date getCheckoutDate() throws DataException;

  // Commands to initiate checkin and checkout operations
  public void checkout(boolean exclusiveCheckout) throws DataException;
  public void checkin(String checkInComments) throws DataException;
  public void uncheckout() throws DataException;
}
