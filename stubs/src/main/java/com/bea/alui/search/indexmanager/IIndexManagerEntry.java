// Stand-in for the search server client library's queued index entry (outside product, not
// available).
package com.bea.alui.search.indexmanager;

public interface IIndexManagerEntry
{
    String getId();

    String getType();

    IndexManagerAction getAction();
}
