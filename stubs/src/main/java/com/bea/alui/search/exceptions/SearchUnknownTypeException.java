// Stand-in for the search server client library's exception (outside product, not available).
package com.bea.alui.search.exceptions;

public class SearchUnknownTypeException extends Exception
{
    public SearchUnknownTypeException(String message)
    {
        super(message);
    }
}
