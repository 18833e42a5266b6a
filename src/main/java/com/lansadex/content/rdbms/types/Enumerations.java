/*
 * Plugs enumerations into the shared directory content handling by supplying their directory type
 * code, an EnumDAO for a given id and an empty DbEnumeration as the value object.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbEnumeration;
import com.lansadex.content.rdbms.RdbmsEnumerations;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.EnumDAO;

public final class Enumerations extends DirectoryContent implements RdbmsEnumerations {
  public int getDirectoryType() {
    // directory type code for enumerations
    return DbDirectoryItem.Types.ENUMERATION;
  }

  public DirectoryContentDAO newDirectoryObject(int id) {
    return new EnumDAO(id);
  }

  public DbDirectoryContent newDirectoryValue() { return new DbEnumeration(); }
}
