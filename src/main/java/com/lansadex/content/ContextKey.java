/*
 * String-based key for context maps, with a factory that rebuilds a key from an XML document.
 */
package com.lansadex.content;

import com.lansadex.util.StringKey;

import org.dom4j.Document;

public class ContextKey extends StringKey
{

    /**
     * Fixed serial version so serialized keys remain readable as the class changes.
     */
    static final long serialVersionUID = -181630067887861961L;

    public ContextKey(String key)
    {
        super(key);
    }

    /**
     * The root element's text is used whole as the key string.
     */
    public static ContextKey importDocument(Document document)
    {
        return new ContextKey(document.getRootElement().getText());
    }
}
