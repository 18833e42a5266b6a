/*
 * Describes an editable, publishable template that belongs to a site and a folder. It holds its
 * text and TemplateLanguage, the structured type it works with and a content type, a numeric tag
 * and an extension, and flags for whether it is a complete page and whether it is searchable. It
 * also keeps a family list and related items or paths, and getProblems returns issues for a given
 * level.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.template.TemplateLanguage;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface Template extends Siteable, Folderable, Editable, Nameable, Publishable, Unique {
    void setText(String text) throws DataException;

    String getText() throws DataException;

    void setLanguage(TemplateLanguage language) throws DataException;

    TemplateLanguage getLanguage() throws DataException;

    void setSearchable(boolean searchable) throws DataException;

    boolean isSearchable() throws DataException;

    void setType(StructuredType type) throws DataException;

    StructuredType getType() throws DataException;

    ContentType getContentType() throws DataException;

    void setTag(int tag) throws DataException;

    int getTag() throws DataException;

    void setCompletePage(boolean completePage) throws DataException;

    boolean isCompletePage() throws DataException;

    Collection getProblems(int level) throws DataException;

    List getFamilyList() throws DataException;

    void setFamilyList(List familyList) throws DataException;

    void setExtension(String extension) throws DataException;

    String getExtension() throws DataException;

    void addRelatedItem(Publishable item) throws DataException;

    void addRelatedPath(String path) throws DataException;

    Set getRelatedItems() throws DataException;

    void setRelatedItems(Set items) throws DataException;
}
