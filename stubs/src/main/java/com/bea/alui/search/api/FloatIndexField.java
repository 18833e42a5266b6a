// Stand-in for the search server client library's float field (outside product, not available).
package com.bea.alui.search.api;

public class FloatIndexField extends Field
{
    private float value;

    public void setValue(float value)
    {
        this.value = value;
    }
}
