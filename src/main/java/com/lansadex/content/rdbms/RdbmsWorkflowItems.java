package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 * Denotes data access classes for ApprovalProcess objects. Note that these
 * are the top level objects for the Process Management API (which enables 
 * workflow), and are not to be confused with workflow template items, which
 * are directory-level objects used to assist with workflow.
 */
public interface RdbmsWorkflowItems
  extends RdbmsDirectoryContent
  {

  /**
   * Returns the workflow item attached to the given content item.
   */
  public DbWorkflowItem selectWorkflowItemByContentId(
    int id)
    throws DataException;

  /**
   * Returns process UUIDs rather than integer ids.
   */
  public Set selectProcessUUIDsByTypeId(
    int typeId)
    throws DataException;
  }
