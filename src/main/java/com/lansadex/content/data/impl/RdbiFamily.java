/*
 * Wraps a DbFamily record as a Family whose identity is its name. Equality and hashing both work
 * on the name, so an instance built from a bare name can be compared with one loaded from a
 * database row.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Family;
import com.lansadex.content.rdbms.DbFamily;

public class RdbiFamily implements Family {

  public String getFamilyName() {
    return dbFamily.name;
  }

  /**
   * Accepts any Family, not only RdbiFamily. Two null names count as equal, one null name against
   * a non-null one does not, and otherwise the strings are compared exactly.
   */
  public boolean equals(Object obj) {
    boolean ok = false;
    if (obj != null) {
      if (obj instanceof Family) {
        String s1 = this.dbFamily.name;
        String s2 = ((Family) obj).getFamilyName();
        if (s1 == null && s2 == null) {
          ok = true;
        } else if (s1 == null ^ s2 == null) {
          ok = false;
        } else {
          ok = s1.equals(s2);
        }
      }
    }
    return ok;
  }

  /**
   * Uses the name's hash when a name is set, which agrees with the name comparison in equals.
   */
  public int hashCode() {
    final int result;
    if (dbFamily.name == null) {
      result = this.dbFamily.hashCode();
    } else {
      result = this.dbFamily.name.hashCode();
    }
    return result;
  }

  public RdbiFamily(DbFamily dbFamily) {
    this.dbFamily = dbFamily;
  }

  public RdbiFamily(String name) {
    this.dbFamily = new DbFamily(name);
  }

  private final DbFamily dbFamily;

  /*SerialUID*/
  static final long serialVersionUID = 3353268150123611191L;

}
