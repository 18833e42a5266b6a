/*
 * Template-wide services: listing an internal template's problems at or above a severity,
 * enumerating languages or finding one by code, and refreshing a template, which may fail with
 * DataException.
 */
package com.lansadex.content.template;

import com.lansadex.content.data.InternalTemplate;
import com.lansadex.content.data.error.DataException;

import java.util.Collection;
import java.util.Iterator;

public interface TemplateUtilities
{
    public Collection getProblems(
        InternalTemplate template,
        int atOrAboveSeverity);

    public Iterator getAllLanguages();

    public TemplateLanguage getLanguageByCode(int code);

    public void refreshTemplate(InternalTemplate template)
        throws DataException;
}
