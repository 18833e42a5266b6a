/*
 * Lower-level operations on an active version: reach its editing tools, set or clear the checkout
 * record, and archive it with a checkin comment.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface ActiveVersionTools extends VersionTools {
  EditableTools getEditableTools() throws DataException;

	void setCheckout(AccountUser theUser, boolean exclusiveCheckout) throws DataException;
  void clearCheckout() throws DataException;

  // Archive this version.
  void archiveVersion(AccountUser theUser, String checkinComments) throws DataException;
}
