// Stand-in for the search server client library's exception (outside product, not available).
package com.bea.alui.search.exceptions;

public class SearchSyntaxException extends Exception
{
    public SearchSyntaxException(String message)
    {
        super(message);
    }
}
