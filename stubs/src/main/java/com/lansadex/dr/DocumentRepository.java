// Stand-in for the document repository (outside product, not available): documents kept as files
// in the folders "active" and "archived" under the repository's home folder, each named by its id.
package com.lansadex.dr;

import com.lansadex.dr.util.CollectionIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DocumentRepository
{
    private final File active;
    private final File archived;

    public DocumentRepository(File home) throws RepositoryException
    {
        active = new File(home, "active");
        archived = new File(home, "archived");
        if (!(active.isDirectory() || active.mkdirs()) || !(archived.isDirectory() || archived.mkdirs())) {
            throw new RepositoryException(RepositoryErrors.IO_ERROR, "Cannot create the repository folders in " + home);
        }
    }

    public ActiveDocument createActiveDocument() throws RepositoryException
    {
        return new ActiveDocument(create(active));
    }

    public ArchivedDocument createArchivedDocument() throws RepositoryException
    {
        return new ArchivedDocument(create(archived));
    }

    /**
     * Copies an active document into a new archived document; the active one stays.
     */
    public ArchivedDocument archiveDocument(String activeId) throws RepositoryException
    {
        File source = find(activeId);
        if (source == null || !source.getParentFile().equals(active)) {
            throw notFound(activeId);
        }
        ArchivedDocument document = createArchivedDocument();
        try {
            Files.copy(source.toPath(), document.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            document.file.delete();
            throw ioError(source, e);
        }
        return document;
    }

    public RepositoryDocument getDocument(String id) throws RepositoryException
    {
        File file = find(id);
        if (file == null) {
            throw notFound(id);
        }
        return file.getParentFile().equals(active) ? (RepositoryDocument)new ActiveDocument(file) : new ArchivedDocument(file);
    }

    public InputStream openInputStream(String id) throws RepositoryException
    {
        File file = find(id);
        if (file == null) {
            throw notFound(id);
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw ioError(file, e);
        }
    }

    public void deleteDocument(String id) throws RepositoryException
    {
        getDocument(id).delete();
    }

    /**
     * Deletes the documents with the given ids; ids with no document are passed over.
     */
    public void deleteDocuments(RepositoryIterator ids) throws RepositoryException
    {
        try {
            while (ids.hasNext()) {
                File file = find(ids.next().toString());
                if (file != null) {
                    getDocument(file.getName()).delete();
                }
            }
        } finally {
            ids.close();
        }
    }

    public long getSynchronizeTimestamp()
    {
        return System.currentTimeMillis();
    }

    /**
     * Deletes every document written before the timestamp whose id is not among the known ids, and
     * returns the known ids that have no document.
     */
    public RepositoryIterator synchronizeDocuments(long timestamp, RepositoryIterator known) throws RepositoryException
    {
        Set ids = new HashSet();
        List missing = new ArrayList();
        try {
            while (known.hasNext()) {
                String id = known.next().toString();
                ids.add(id);
                if (find(id) == null) {
                    missing.add(id);
                }
            }
        } finally {
            known.close();
        }
        for (File folder : new File[] { active, archived }) {
            for (File file : folder.listFiles()) {
                if (!ids.contains(file.getName()) && file.lastModified() < timestamp) {
                    file.delete();
                }
            }
        }
        return new CollectionIterator(missing);
    }

    private File create(File folder) throws RepositoryException
    {
        File file = new File(folder, UUID.randomUUID().toString().replace("-", ""));
        try {
            Files.createFile(file.toPath());
        } catch (IOException e) {
            throw ioError(file, e);
        }
        return file;
    }

    /**
     * Returns the file of the document, or null when the id names none.
     */
    private File find(String id)
    {
        if (!id.matches("[0-9a-f]{32}")) {
            return null;
        }
        for (File folder : new File[] { active, archived }) {
            File file = new File(folder, id);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    static RepositoryException notFound(String id)
    {
        return new RepositoryException(RepositoryErrors.DOCUMENT_NOT_FOUND, "Document not found: " + id);
    }

    static RepositoryException ioError(File file, IOException e)
    {
        return new RepositoryException(RepositoryErrors.IO_ERROR, "I/O error on " + file + ": " + e.getMessage(), e);
    }
}
