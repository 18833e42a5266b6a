// Stand-in for the document repository's document (outside product, not available): one file in
// the repository's folder, named by the document id.
package com.lansadex.dr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RepositoryDocument
{
    final File file;

    RepositoryDocument(File file)
    {
        this.file = file;
    }

    public String getId()
    {
        return file.getName();
    }

    /**
     * Replaces the contents with the stream, read to its end; the stream is not closed.
     */
    public void setContents(InputStream input, long size) throws RepositoryException, IOException
    {
        try (OutputStream output = openOutputStream(size)) {
            input.transferTo(output);
        }
    }

    /**
     * Opens the contents for writing; the stream's write errors are RepositoryIOExceptions.
     */
    public OutputStream openOutputStream(long size) throws RepositoryException
    {
        try {
            return new DocumentOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            throw DocumentRepository.ioError(file, e);
        }
    }

    public void delete() throws RepositoryException
    {
        if (!file.isFile()) {
            throw DocumentRepository.notFound(getId());
        }
        if (!file.delete()) {
            throw new RepositoryException(RepositoryErrors.IO_ERROR, "Cannot delete document " + getId());
        }
    }

    private final class DocumentOutputStream extends FilterOutputStream
    {
        DocumentOutputStream(OutputStream out)
        {
            super(out);
        }

        public void write(int b) throws IOException
        {
            try {
                out.write(b);
            } catch (IOException e) {
                throw new RepositoryIOException(DocumentRepository.ioError(file, e));
            }
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw new RepositoryIOException(DocumentRepository.ioError(file, e));
            }
        }

        public void flush() throws IOException
        {
            try {
                out.flush();
            } catch (IOException e) {
                throw new RepositoryIOException(DocumentRepository.ioError(file, e));
            }
        }

        public void close() throws IOException
        {
            try {
                out.close();
            } catch (IOException e) {
                throw new RepositoryIOException(DocumentRepository.ioError(file, e));
            }
        }
    }
}
