/*
 * Publishes a fixed set of product-and-version strings, each a product and version joined by a
 * comma, and exposes them as one set built when the class loads.
 */
package com.lansadex.content.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DatabaseProducts {
  static public final String SQLSERVER_7 = "SQLSERVER,7";
  static public final String SQLSERVER_8 = "SQLSERVER,8";
  static public final String SQLSERVER_2000 = "SQLSERVER,2000";
  static public final String ORACLE_8I = "ORACLE,8I";
  static public final String ORACLE_9I = "ORACLE,9I";
  
  private static Set all = new HashSet();
  static {
    all.add(SQLSERVER_7);
    all.add(SQLSERVER_8);
    all.add(SQLSERVER_2000);
    all.add(ORACLE_8I);
    all.add(ORACLE_9I);
    // Replacing the field with an unmodifiable view makes any caller's add or remove throw
    // UnsupportedOperationException.
    all = Collections.unmodifiableSet(all);
  }
  
  static public Set getAll() {
    return all;
  }

}
