package com.lansadex.content.rdbms;

import com.lansadex.content.data.error.DataException;

import java.util.Set;

/**
 * Definition of the RDBMS API for Template objects.
 */
public interface RdbmsTemplates
  extends RdbmsDirectoryContent
  {
  /**
   * Returns the ids of the templates for the given content type id.
   */
  public Set selectTemplateIdsByTypeId(int typeId)
    throws DataException;
  }
