/*
 * A template language identified by a string key and an integer code.
 */
package com.lansadex.content.template;

public interface TemplateLanguage
{
    public String getKey();

    public int getCode();
}
