// Stand-in for the search server client library's exception (outside product, not available).
package com.bea.alui.search.exceptions;

public class SearchTokenizerException extends Exception
{
    public SearchTokenizerException(String message)
    {
        super(message);
    }
}
