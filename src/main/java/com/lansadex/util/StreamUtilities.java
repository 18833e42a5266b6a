package com.lansadex.util;

import java.io.IOException;
import java.io.Reader;

public class StreamUtilities {

    /**
     * Reads all of the characters in a stream and returns 
     * them as a string and then closes the stream. 
     *
     * @param reader The reader of the stream 
     * @return All in the stream, as a string. 
     * @throws java.io.IOException If IO error occurs
     */
    static public String readCharacterStream(Reader reader) throws IOException {

        StringBuffer strBuffer = new StringBuffer();
        char [] charBuffer = new char[BUFFER_SIZE];
        int read;

        // The reader is closed only after a full read. If a read throws, the reader is left open.
        while ((read = reader.read(charBuffer, 0, BUFFER_SIZE)) != -1) {
            strBuffer.append(charBuffer, 0, read);
        }

        String streamData = new String(strBuffer);
        reader.close();

        return streamData;
    }
    
    private static final int BUFFER_SIZE = 2048;
}
