/*
 * Objects carrying int-identified flags that can be set, cleared and tested.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface Attributable {
  void setAttribute(int id) throws DataException;
  void clearAttribute(int id) throws DataException;
  boolean hasAttribute(int id) throws DataException;
}
