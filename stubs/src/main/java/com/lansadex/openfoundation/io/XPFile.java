// Stand-in for the platform helpers' file (outside product, not available): a java.io.File.
package com.lansadex.openfoundation.io;

import java.io.File;

public class XPFile
{
    private final File file;

    public XPFile(String path)
    {
        file = new File(path);
    }

    public boolean Exists()
    {
        return file.exists();
    }

    public static String GetPathSeparator()
    {
        return File.separator;
    }
}
