/*
 * Creates content items: empty ones of a given type, ones wrapping a file, image, text or log
 * text, and null items. It also creates blank file and image property values and adds items to or
 * removes them from their type's collection.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface ContentItemToolbox
{
  ContentItem createContentItem (ContentType type) throws DataException;
  ContentItem createFileContentItem (FilePropertyValue file) throws DataException;
  ContentItem createImageContentItem (ImagePropertyValue image) throws DataException;
  ContentItem createTextContentItem (String text) throws DataException;
  ContentItem createLogContentItem(String text) throws DataException;
  ContentItem createNullContentItem() throws DataException;
  FilePropertyValue createFilePropertyValue() throws DataException;
  ImagePropertyValue createImagePropertyValue() throws DataException;
  boolean addToContentTypeCollection(ContentItem item) throws DataException;
  boolean removeFromContentTypeCollection(ContentItem item) throws DataException;
}
