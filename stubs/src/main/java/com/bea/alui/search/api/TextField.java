// Stand-in for the search server client library's text field (outside product, not available).
package com.bea.alui.search.api;

public class TextField extends Field
{
    private String text;
    private String language;

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }
}
