// Stand-in for the document repository's error codes (outside product, not available).
package com.lansadex.dr;

public interface RepositoryErrors
{
    int UNKNOWN = 0;
    int DOCUMENT_NOT_FOUND = 1;
    int IO_ERROR = 2;
}
