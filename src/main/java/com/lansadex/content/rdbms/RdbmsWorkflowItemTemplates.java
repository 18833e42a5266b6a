/*
 * Declares a single lookup that returns the workflow item template id for a folder id as an int.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

/**
 * Denotes data access classes for WorkflowTemplateItems.
 */
public interface RdbmsWorkflowItemTemplates
  extends RdbmsDirectoryContent
  {

  public int selectWorkflowItemTemplateIdByFolderId(int folderId)
    throws DataException;
  }
