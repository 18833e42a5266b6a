// Stand-in for the search server client library's exception (outside product, not available).
package com.bea.alui.search.exceptions;

public class SearchRequestException extends Exception
{
    public SearchRequestException(String message)
    {
        super(message);
    }
}
