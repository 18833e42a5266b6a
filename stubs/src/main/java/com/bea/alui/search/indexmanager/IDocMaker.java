// Stand-in for the search server client library's document maker (outside product, not
// available), implemented by the application for each document type.
package com.bea.alui.search.indexmanager;

import com.bea.alui.search.api.Doc;

public interface IDocMaker
{
    /**
     * Adds the fields of the document named by doc's id and type.
     */
    void populateDoc(Doc doc, IndexManagerAction action, String data) throws Exception;

    int getSummaryFieldLength();

    String getSummaryFieldName();
}
