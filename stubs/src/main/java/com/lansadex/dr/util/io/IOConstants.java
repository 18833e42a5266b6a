// Stand-in for the document repository's I/O constants (outside product, not available).
package com.lansadex.dr.util.io;

public interface IOConstants
{
    int BUFFER_SIZE = 8192;
}
