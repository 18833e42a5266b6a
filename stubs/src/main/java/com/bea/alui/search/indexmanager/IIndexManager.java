// Stand-in for the search server client library's index manager (outside product, not available).
package com.bea.alui.search.indexmanager;

import com.bea.alui.search.api.Doc;
import com.bea.alui.search.api.FileHandle;
import com.bea.alui.search.api.StatusResponse;
import com.bea.alui.search.exceptions.SearchIOException;
import com.bea.alui.search.exceptions.SearchRequestException;
import com.bea.alui.search.exceptions.SearchSyntaxException;
import com.bea.alui.search.exceptions.SearchTokenizerException;
import com.bea.alui.search.exceptions.SearchUnknownTypeException;

import java.io.File;

public interface IIndexManager
{
    void addDocMaker(String type, IDocMaker docMaker);

    void setFailureStore(IFailureStore failureStore);

    IIndexManagerEntry createIndexManagerEntry(String id, String type, IndexManagerAction action, String data);

    /**
     * Queues the entry; a queued entry that fails goes to the failure store.
     */
    void enqueue(String id, String type, IndexManagerAction action, String data);

    /**
     * Deletes every document of the type whose text field has the value.
     */
    void bulkDelete(String type, String field, String value, String language)
        throws SearchTokenizerException, SearchRequestException, SearchSyntaxException, SearchIOException;

    boolean isSearchUp() throws SearchUnknownTypeException;

    boolean isSearchUpUncached();

    boolean isSearchPingable();

    int getNumFailedEntries();

    StatusResponse getServerStatus();

    void log(String message);

    /**
     * Queues again every entry taken from the failure store.
     */
    void retryFailures();

    FileHandle getFileHandle(File file) throws SearchIOException;

    /**
     * The indexed document of the id and type, or null.
     */
    Doc getDoc(String id, String type);
}
