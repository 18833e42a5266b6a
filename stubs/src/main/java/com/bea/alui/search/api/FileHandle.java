// Stand-in for the search server client library's file handle (outside product, not available):
// a readable file whose text a document field takes.
package com.bea.alui.search.api;

import java.io.File;

public class FileHandle
{
    private final File file;

    public FileHandle(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }
}
