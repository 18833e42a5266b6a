/*
 * Converts file-valued content properties between their stored DAO form and DbFile objects,
 * archives the referenced file, and validates values. getValue builds a DbFile from a
 * FileValueDAO. archive copies the file into the archived store and links it from the archived
 * item. The value class is loaded by name once and cached in a static field.
 */
package com.lansadex.content.rdbms.properties;

import com.lansadex.content.rdbms.DbContentItem;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.DbObject;
import com.lansadex.content.rdbms.dao.ContentItemDAO;
import com.lansadex.content.rdbms.dao.ContentItemDAOA;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.property.ContentValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAOA;
import com.lansadex.content.rdbms.files.FileStore;
import com.lansadex.content.rdbms.files.Files;

class FileProperty
  extends AbstractProperty
{
  /**
   * Cache for the value class; stays null until getValueType first runs.
   */
  static Class dbFileClass;
  
  public int getTypeCode()
  {
    return 5;
  }
  
  public Class getValueType()
  {
    return dbFileClass == null ? (dbFileClass = classForName("com.lansadex.content.rdbms.DbFile")) : dbFileClass;
  }
  
  public Object getValue(ContentValueDAO value, DbObject.DAOContext context)
    throws Exception
  {
    // A null stored value reads as no value rather than an empty DbFile. The DAO passed in must be
    // a FileValueDAO for the cast below.
    if (value.getValue() == null) {
      return null;
    }
    DbFile dbValue = new DbFile();
    
    dbValue.assignFromDAO((FileValueDAO)value, context);
    
    return dbValue;
  }
  
  public void archive(ContentItemDAO activeItem, ContentItemDAOA archivedItem, int index)
    throws Exception
  {
    FileValueDAO activeValue = (FileValueDAO)activeItem.getValues().getAt(index);
    FileDAO activeFile = (FileDAO)activeValue.getValue();
    // With no file at this index there is nothing to copy, and the archived value is left
    // unchanged.
    if (activeFile == null) {
      return;
    }
    FileStore files = Files.getInstance().getArchivedStore();
    // The returned archived DAO goes into the archived item at the same index, so the two items'
    // value lists must line up index for index.
    FileDAOA archivedFile = files.insertArchivedPropertyValue(activeFile);
    
    FileValueDAOA archivedValue = (FileValueDAOA)archivedItem.getValues().getAt(index);
    archivedValue.setValue(archivedFile);
  }
  
  public void validate(DbContentItem contentItem, int index)
    throws IllegalArgumentException
  {
    // Inherited checks run before the null skip, so they apply to empty values as well.
    super.validate(contentItem, index);
    
    DbFile file = (DbFile)contentItem.values.get(index);
    if (file == null) {
      return;
    }
    file.validate(contentItem, index);
  }
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Rethrown as an Error so callers need not declare ClassNotFoundException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
