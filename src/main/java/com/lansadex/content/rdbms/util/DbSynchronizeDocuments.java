/*
 * Runs as a DbTask command: it obtains the RDBMS API, takes the repository store from the Files
 * instance and has the store synchronize its documents.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.files.Files;
import com.lansadex.content.rdbms.files.RepositoryStore;

public class DbSynchronizeDocuments extends DbTask {
  public static void main(String[] args) {
    new DbSynchronizeDocuments().executeMain(args);
  }

  protected void doExecute() throws Exception {
    // The API is requested before the Files instance is used; its return value is not kept.
    Rdbms.getRdbmsApi();
    RepositoryStore store = Files.getInstance().getRepositoryStore();

    store.synchronizeDocuments();
  }
}
