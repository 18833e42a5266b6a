/*
 * Creates templates and lists them as Iterators: unfiltered, sorted by a TemplateComparator,
 * filtered by a TemplateSelector, or filtered and sorted. It also lists template languages and
 * families and looks up a family by name.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.Iterator;

public interface TemplateToolbox {
    Template createTemplate() throws DataException;

    Iterator getTemplateLanguages() throws DataException;

    Iterator getTemplates() throws DataException;

    Iterator getTemplatesSorted(TemplateComparator comparator) throws DataException;

    Iterator getTemplatesSelected(TemplateSelector selector) throws DataException;

    Iterator getTemplatesSelectedSorted(TemplateSelector selector, TemplateComparator comparator) throws DataException;

    Family getFamily(String name) throws DataException;

    Iterator getFamilies() throws DataException;
}
