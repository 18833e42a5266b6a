/*
 * Opens a character writer on a TempFile's backing file, appending or truncating, and holds the
 * TempFile so it is not finalized while the writer is reachable.
 */
package com.lansadex.util.file;

import java.io.FileWriter;
import java.io.IOException;

class FileWriterWrapper extends FileWriter implements TempFile.Owner
{
    private final TempFile tempFile;

    FileWriterWrapper( TempFile tempFile, boolean append ) throws IOException
    {
        super( tempFile.file.getPath(), append );
        this.tempFile = tempFile;
    }
    
    public TempFile getTempFile()
    {
        return tempFile;
    }
}
