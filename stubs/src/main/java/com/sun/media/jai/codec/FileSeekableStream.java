// Stand-in for the image library's file stream (outside product, not available): a stream over a
// file.
package com.sun.media.jai.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Offers no seeking, unlike JAI's class, which can seek.
 */
public class FileSeekableStream extends FilterInputStream
{
    public FileSeekableStream(File file) throws IOException
    {
        super(new FileInputStream(file));
    }
}
