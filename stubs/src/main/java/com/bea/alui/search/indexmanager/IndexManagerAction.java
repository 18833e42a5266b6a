// Stand-in for the search server client library's index actions (outside product, not available).
package com.bea.alui.search.indexmanager;

public final class IndexManagerAction
{
    public static final IndexManagerAction ADD = new IndexManagerAction("ADD");
    public static final IndexManagerAction UPDATE = new IndexManagerAction("UPDATE");
    public static final IndexManagerAction DELETE = new IndexManagerAction("DELETE");

    private final String name;

    private IndexManagerAction(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
