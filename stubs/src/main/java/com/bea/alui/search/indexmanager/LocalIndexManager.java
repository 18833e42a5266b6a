// Stand-in for the search server and the client library's index manager (outside products, not
// available): an in-memory index. Queued entries are applied one at a time on a daemon thread
// through the document maker of their type; an entry that fails goes to the failure store, or to
// a list of its own while none is set or "config.search.useExternalFailureStore" is not "true".
package com.bea.alui.search.indexmanager;

import com.bea.alui.search.api.Doc;
import com.bea.alui.search.api.ExternalField;
import com.bea.alui.search.api.FileHandle;
import com.bea.alui.search.api.StatusResponse;
import com.bea.alui.search.api.TextField;
import com.bea.alui.search.exceptions.SearchIOException;
import com.bea.alui.search.exceptions.SearchRequestException;
import com.bea.alui.search.exceptions.SearchSyntaxException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LocalIndexManager implements IIndexManager
{
    private static final Log LOG = LogFactory.getLog(LocalIndexManager.class);

    private final Map docMakers = new ConcurrentHashMap();
    private final Map documents = new ConcurrentHashMap();
    private final List failures = new ArrayList();
    private final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Index manager");
        thread.setDaemon(true);
        return thread;
    });
    private final boolean useExternalFailureStore;
    private final boolean removeExternalFiles;
    private final File logFile;
    private IFailureStore failureStore;
    private int errors;

    LocalIndexManager(Map properties)
    {
        useExternalFailureStore = "true".equalsIgnoreCase((String)properties.get("config.search.useExternalFailureStore"));
        removeExternalFiles = "true".equalsIgnoreCase((String)properties.get("config.search.shouldRemoveExternalTokensFiles"));
        logFile = "true".equalsIgnoreCase((String)properties.get("config.search.enableLogging"))
            ? new File((String)properties.get("config.search.indexLogDirectory"), "indexmanager.log") : null;
    }

    public void addDocMaker(String type, IDocMaker docMaker)
    {
        docMakers.put(type, docMaker);
    }

    public synchronized void setFailureStore(IFailureStore failureStore)
    {
        this.failureStore = failureStore;
    }

    public IIndexManagerEntry createIndexManagerEntry(String id, String type, IndexManagerAction action, String data)
    {
        return new Entry(id, type, action);
    }

    public void enqueue(String id, String type, IndexManagerAction action, String data)
    {
        IIndexManagerEntry entry = createIndexManagerEntry(id, type, action, data);
        queue.execute(() -> apply(entry, data));
    }

    public void bulkDelete(String type, String field, String value, String language)
        throws SearchRequestException, SearchSyntaxException
    {
        if (field == null || field.length() == 0 || value == null) {
            error();
            throw new SearchSyntaxException("A bulk delete needs a field and a value");
        }
        if (!docMakers.containsKey(type)) {
            error();
            throw new SearchRequestException("Unknown document type: " + type);
        }
        documents.values().removeIf(doc -> type.equals(((Doc)doc).getType()) && ((Doc)doc).getFields().stream().anyMatch(
            f -> f instanceof TextField && field.equals(((TextField)f).getField()) && value.equals(((TextField)f).getText())));
        log("Bulk delete of " + type + " where " + field + " is " + value);
    }

    /**
     * The index lives in this process, so it is up while its queue takes entries.
     */
    public boolean isSearchUp()
    {
        return !queue.isShutdown();
    }

    public boolean isSearchUpUncached()
    {
        return isSearchUp();
    }

    public boolean isSearchPingable()
    {
        return isSearchUp();
    }

    public synchronized int getNumFailedEntries()
    {
        return external() ? failureStore.getNumFailedEntries() : failures.size();
    }

    /**
     * Reports the number of requests the index has refused.
     */
    public synchronized StatusResponse getServerStatus()
    {
        return new StatusResponse(errors);
    }

    public synchronized void log(String message)
    {
        if (logFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(new Date() + " " + message + System.lineSeparator());
        } catch (IOException e) {
            LOG.warn("Cannot write to " + logFile, e);
        }
    }

    public void retryFailures()
    {
        List entries;
        synchronized (this) {
            if (external()) {
                entries = failureStore.getFailedEntries();
            } else {
                entries = new ArrayList(failures);
                failures.clear();
            }
        }
        for (Object entry : entries) {
            queue.execute(() -> apply((IIndexManagerEntry)entry, null));
        }
    }

    public FileHandle getFileHandle(File file) throws SearchIOException
    {
        if (!file.canRead()) {
            throw new SearchIOException("Cannot read " + file);
        }
        return new FileHandle(file);
    }

    public Doc getDoc(String id, String type)
    {
        return (Doc)documents.get(type + '\n' + id);
    }

    private void apply(IIndexManagerEntry entry, String data)
    {
        String key = entry.getType() + '\n' + entry.getId();
        try {
            if (entry.getAction() == IndexManagerAction.DELETE) {
                documents.remove(key);
            } else {
                IDocMaker docMaker = (IDocMaker)docMakers.get(entry.getType());
                if (docMaker == null) {
                    throw new SearchRequestException("Unknown document type: " + entry.getType());
                }
                Doc doc = new Doc(entry.getId(), entry.getType());
                docMaker.populateDoc(doc, entry.getAction(), data);
                documents.put(key, doc);
                for (Object field : doc.getFields()) {
                    if (removeExternalFiles && field instanceof ExternalField) {
                        ((ExternalField)field).getFileHandle().getFile().delete();
                    }
                }
            }
            log(entry.getAction() + " " + entry.getType() + " " + entry.getId());
        } catch (Throwable t) {
            LOG.warn("Indexing failed: " + entry.getAction() + " " + entry.getType() + " " + entry.getId(), t);
            log("Failed: " + entry.getAction() + " " + entry.getType() + " " + entry.getId() + ": " + t);
            synchronized (this) {
                if (external()) {
                    failureStore.recordFailedEntry(entry);
                } else {
                    failures.add(entry);
                }
            }
        }
    }

    private boolean external()
    {
        return useExternalFailureStore && failureStore != null;
    }

    private synchronized void error()
    {
        errors++;
    }

    private static final class Entry implements IIndexManagerEntry
    {
        private final String id;
        private final String type;
        private final IndexManagerAction action;

        Entry(String id, String type, IndexManagerAction action)
        {
            this.id = id;
            this.type = type;
            this.action = action;
        }

        public String getId()
        {
            return id;
        }

        public String getType()
        {
            return type;
        }

        public IndexManagerAction getAction()
        {
            return action;
        }
    }
}
