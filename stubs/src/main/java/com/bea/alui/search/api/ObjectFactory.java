// Stand-in for the search server client library's field factory (outside product, not available).
package com.bea.alui.search.api;

public class ObjectFactory
{
    public TextField createTextField()
    {
        return new TextField();
    }

    public FloatIndexField createFloatIndexField()
    {
        return new FloatIndexField();
    }

    public IntIndexField createIntIndexField()
    {
        return new IntIndexField();
    }

    public ExternalField createExternalField()
    {
        return new ExternalField();
    }
}
