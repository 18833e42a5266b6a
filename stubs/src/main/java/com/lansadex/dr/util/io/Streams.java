// Stand-in for the document repository's stream helpers (outside product, not available).
package com.lansadex.dr.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams
{
    /**
     * Copies the input to its end into the output; neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream input, OutputStream output) throws IOException
    {
        return input.transferTo(output);
    }
}
