/*
 * Opens a character reader on a TempFile's backing file; holding the TempFile keeps it reachable,
 * and so unfinalized, while the reader is.
 */
package com.lansadex.util.file;

import java.io.FileNotFoundException;
import java.io.FileReader;

class FileReaderWrapper extends FileReader implements TempFile.Owner
{
    private final TempFile tempFile;

    FileReaderWrapper( TempFile tempFile ) throws FileNotFoundException
    {
        super( tempFile.file );
        this.tempFile = tempFile;
    }
    
    public TempFile getTempFile()
    {
        return tempFile;
    }
}
