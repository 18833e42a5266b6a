// Stand-in for the search server client library's document field (outside product, not
// available): a named value of a document.
package com.bea.alui.search.api;

public abstract class Field
{
    private String field;

    public String getField()
    {
        return field;
    }

    public void setField(String field)
    {
        this.field = field;
    }
}
