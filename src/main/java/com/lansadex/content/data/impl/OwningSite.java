/*
 * Site services used by data objects: database and workflow APIs, unique id values, directory
 * object lookup, root and system folders, and the site representation.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.external.WorkflowServerApi;
import com.lansadex.content.rdbms.RdbmsApi;

public interface OwningSite {

  RdbmsApi getRdbmsApi();

  WorkflowServerApi getWorkflowServerApi() throws DataException;

  int generateUniqueIdValue();

  RdbiDirectoryObject getDirectoryObject(int id) throws DataException;

  RdbiFolder getRdbiRootFolder() throws DataException;

  RdbiFolder getRdbiSystemRoot() throws DataException;

  RdbiSiteRep getSiteRep();

}
