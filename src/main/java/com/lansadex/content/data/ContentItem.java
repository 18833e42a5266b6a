/*
 * Central content object combining structured values, identity, site, folder placement, naming,
 * editing and publishing, plus its content type, workflow item and index language.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface ContentItem extends StructuredValue, Unique, Siteable, Folderable, Nameable, Editable, Publishable
{
  public ContentType getContentType() throws DataException;
  public WorkflowItem getWorkflowItem() throws DataException;
  public String getIndexLanguage() throws DataException;
  public void setIndexLanguage(String id) throws DataException;
}
