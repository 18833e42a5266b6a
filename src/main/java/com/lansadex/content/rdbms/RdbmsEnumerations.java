package com.lansadex.content.rdbms;

/**
 * Definition of the RDBMS API for Enumeration objects.
 */
public interface RdbmsEnumerations
  extends RdbmsDirectoryContent
  {
  }
