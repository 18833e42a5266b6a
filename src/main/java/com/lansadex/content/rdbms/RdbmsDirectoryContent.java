package com.lansadex.content.rdbms;

/**
 * Subinterface marking data access classes that access directory type content
 * (e.g. FOLDERS, FILE_TYPES, etc). TYPE_ID is the identifier for the (Java)
 * class of content managed by the class, and not the id for any particular object.
 */
public interface RdbmsDirectoryContent
  extends RdbmsContent
  {
  /**
   * Returns the TYPE_ID value for the content class that is supported.
   *
   * @return the content type id
   */
  public int getDirectoryType();
  }
