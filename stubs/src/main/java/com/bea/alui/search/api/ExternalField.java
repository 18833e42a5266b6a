// Stand-in for the search server client library's external field (outside product, not
// available): a field whose text is in a file.
package com.bea.alui.search.api;

public class ExternalField extends Field
{
    private String language;
    private FileHandle fileHandle;

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public FileHandle getFileHandle()
    {
        return fileHandle;
    }

    public void setFileHandle(FileHandle fileHandle)
    {
        this.fileHandle = fileHandle;
    }
}
