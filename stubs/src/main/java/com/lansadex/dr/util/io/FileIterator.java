// Stand-in for the document repository's file iterator (outside product, not available): the
// files under a folder and its subfolders, in name order.
package com.lansadex.dr.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileIterator
{
    private final Iterator<File> files;

    public FileIterator(File folder) throws IOException
    {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            files = paths.filter(Files::isRegularFile).sorted().map(Path::toFile)
                .collect(Collectors.toList()).iterator();
        }
    }

    public boolean hasNext()
    {
        return files.hasNext();
    }

    public File next()
    {
        return files.next();
    }
}
