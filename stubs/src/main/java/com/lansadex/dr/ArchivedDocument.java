// Stand-in for the document repository's archived document (outside product, not available).
package com.lansadex.dr;

import java.io.File;

public class ArchivedDocument extends RepositoryDocument
{
    ArchivedDocument(File file)
    {
        super(file);
    }
}
