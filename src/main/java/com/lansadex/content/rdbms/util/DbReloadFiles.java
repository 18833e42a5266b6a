/*
 * Runs as a DbTask command that obtains the RDBMS API and then has the Files instance reload its
 * files.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.files.Files;

public class DbReloadFiles extends DbTask {
  public static void main(String[] args) {
    new DbReloadFiles().executeMain(args);
  }

  protected void doExecute() throws Exception {
    Rdbms.getRdbmsApi();

    Files.getInstance().reloadFiles();
  }
}
