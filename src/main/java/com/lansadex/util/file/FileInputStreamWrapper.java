/*
 * Opens a byte input stream on a TempFile's backing file and keeps a reference to that TempFile,
 * so it stays reachable and unfinalized while the stream is.
 */
package com.lansadex.util.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

class FileInputStreamWrapper extends FileInputStream implements TempFile.Owner
{
    private final TempFile tempFile;

    FileInputStreamWrapper( TempFile tempFile ) throws FileNotFoundException
    {
        super( tempFile.file );
        this.tempFile = tempFile;
    }
    
    public TempFile getTempFile()
    {
        return tempFile;
    }
}
