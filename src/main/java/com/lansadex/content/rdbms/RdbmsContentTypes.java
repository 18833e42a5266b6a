package com.lansadex.content.rdbms;

/**
 * Definition of the RDBMS API for ContentType objects.
 */
public interface RdbmsContentTypes
  extends RdbmsArchivedContent, RdbmsDirectoryContent
  {
  }
