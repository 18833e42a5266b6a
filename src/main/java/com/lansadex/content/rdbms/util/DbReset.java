/*
 * Resets the schema through DbUtil, exiting with status 0, or with status 1 after printing the
 * stack trace.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.ContentSystem;

public class DbReset {
  public static void main(String[] args) {
    try {
      DbUtil.resetSchema();
    }
    catch (Exception e) {
      e.printStackTrace(ContentSystem.err);
      System.exit(1);
    }

    System.exit(0);
  }
}
