// Stand-in for the document repository's active document (outside product, not available).
package com.lansadex.dr;

import java.io.File;

public class ActiveDocument extends RepositoryDocument
{
    ActiveDocument(File file)
    {
        super(file);
    }
}
