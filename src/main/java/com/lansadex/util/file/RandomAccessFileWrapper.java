/*
 * Opens a RandomAccessFile on a TempFile's backing file, passing the mode straight through, and
 * holds the TempFile so it stays reachable while the file is open.
 */
package com.lansadex.util.file;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

class RandomAccessFileWrapper extends RandomAccessFile implements TempFile.Owner
{
    private final TempFile tempFile;

    RandomAccessFileWrapper( TempFile tempFile, String mode ) throws FileNotFoundException
    {
        super( tempFile.file, mode );
        this.tempFile = tempFile;
    }
    
    public TempFile getTempFile()
    {
        return tempFile;
    }
}
