/*
 * Base template error; each constructor passes its namespace, reason key and parameters to
 * ContentException and leaves out those it is not given.
 */
package com.lansadex.content.template;

import com.lansadex.content.ContentException;

public class TemplateException extends ContentException
{
    public TemplateException()
    {
    }

    public TemplateException(String namespace)
    {
        super(namespace);
    }

    public TemplateException(String namespace, String reasonKey)
    {
        super(namespace, reasonKey);
    }

    public TemplateException(
        String namespace,
        String reasonKey,
        String[] parameters)
    {
        super(namespace, reasonKey, parameters);
    }
}
