// Stand-in for the search server client library's exception (outside product, not available).
package com.bea.alui.search.exceptions;

public class SearchIOException extends Exception
{
    public SearchIOException(String message)
    {
        super(message);
    }
}
