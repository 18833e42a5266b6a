/*
 * Opens a byte output stream on a TempFile's backing file, appending or truncating as asked, and
 * keeps the TempFile reachable while the stream is reachable.
 */
package com.lansadex.util.file;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

class FileOutputStreamWrapper extends FileOutputStream implements TempFile.Owner
{
    private final TempFile tempFile;

    FileOutputStreamWrapper( TempFile tempFile, boolean append ) throws FileNotFoundException
    {
        super( tempFile.file.getPath(), append );
        this.tempFile = tempFile;
    }
    
    public TempFile getTempFile()
    {
        return tempFile;
    }
}
