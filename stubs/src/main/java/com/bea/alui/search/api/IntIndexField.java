// Stand-in for the search server client library's integer field (outside product, not available).
package com.bea.alui.search.api;

public class IntIndexField extends Field
{
    private int value;

    public void setValue(int value)
    {
        this.value = value;
    }
}
