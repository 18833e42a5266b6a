/*
 * Describes a clash between a requested edit lock and an existing one as two Details. Each Details
 * holds a lock record, a user string and an ObjectInfo for the edited object and the locked
 * object. All three toString methods pass formatting to ToString with their own Class, which is
 * looked up by name on first use and then kept in a static field.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.util.ToString;

public final class DbEditLocksConflict {

  public static final class Details {

    public DbEditLocks locks = null;
    public String user = null;
    public final ObjectInfo edited = new ObjectInfo();
    public final ObjectInfo locked = new ObjectInfo();

    public String toString() {
      // On the first call the Class is looked up and stored in detailsClass; later calls reuse the
      // stored value.
      return ToString.toString(this, DbEditLocksConflict.detailsClass == null ? (DbEditLocksConflict.detailsClass = loadClass("com.lansadex.content.rdbms.DbEditLocksConflict$Details")) : DbEditLocksConflict.detailsClass);
    }
  }

  public static final class ObjectInfo {

    public int id = -1;
    public String name = null;
    public int type = -1;
    public DbEditLockType lock = null;

    public String toString() {
      return ToString.toString(this, DbEditLocksConflict.objectInfoClass == null ? (DbEditLocksConflict.objectInfoClass = loadClass("com.lansadex.content.rdbms.DbEditLocksConflict$ObjectInfo")) : DbEditLocksConflict.objectInfoClass);
    }
  }

  public final Details request = new Details();
  public final Details existing = new Details();

  public String toString() {
    return ToString.toString(this, DbEditLocksConflict.conflictClass == null ? (DbEditLocksConflict.conflictClass = loadClass("com.lansadex.content.rdbms.DbEditLocksConflict")) : DbEditLocksConflict.conflictClass);
  }

  static private Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // A missing class is turned into NoClassDefFoundError, an unchecked Error, so callers of
      // toString declare nothing.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static private Class detailsClass;
  static private Class objectInfoClass;

  static private Class conflictClass;
}
