// Stand-in for the search server client library's server status (outside product, not available).
package com.bea.alui.search.api;

public class StatusResponse
{
    private final int numTotalErrors;

    public StatusResponse(int numTotalErrors)
    {
        this.numTotalErrors = numTotalErrors;
    }

    public int getNumTotalErrors()
    {
        return numTotalErrors;
    }
}
