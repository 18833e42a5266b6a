package com.lansadex.content.template.hpslang.parse;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;

/**
 * A CharStream which reads characters from a Reader.
 */
public class ReaderCharStream implements CharStream {

    /**
     * Construct the ReaderCharStream.
     *
     * @param reader the reader to use.
     * @param bufSize the size of the character buffer.
     */
    public ReaderCharStream(Reader reader, int bufSize) {
        // Holds the characters of the current token plus any not yet consumed; readChar doubles it
        // when a token outgrows it.
        buffer = new char[ bufSize ];
        this.reader = reader;
    }

    /**
     * Construct the ReaderCharStream with default settings.
     */
    public ReaderCharStream(Reader reader) {
        this(reader, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Read a single character from the stream.
     */
    public char readChar() throws IOException {
        // With nothing backed up, a fresh character is read, counted, and appended; otherwise the
        // next backed-up character is replayed from the buffer, and backset shrinks by one.
        if (0 == backset) {
            int c =  reader.read();
            if (-1 == c) {
                throw new EOFException();
            }
            ++ charCount;
            if (index == buffer.length) {
                buffer = java.util.Arrays.copyOf(buffer, 2 * index);
            }
            return buffer[index++] = (char)c;
        }
        else {
            // The character at index - backset is the oldest one still pending after backup, so
            // replaying walks forward toward index.
            return buffer[index - backset --];
        }
    }

    /**
     * Get the ending line and column for the most
     * recently scanned token.
     */
    public int getEndLine() {
        return 1;
    }

    public int getEndColumn() {
        // charCount counts every character pulled from the reader, so characters pushed back by
        // backup are subtracted to give the current position.
        return charCount - backset;
    }

    /**
     * Get the beginning line and column for the most
     * recently scanned token.
     */
    public int getBeginLine() {
        return 1;
    }

    public int getBeginColumn() {
        return mark;
    }

    /**
     * Back up the input stream by <i>amount</i> characters.
     */
    public void backup(int amount) {
        // The backed-up characters must still be in the buffer; backing up past the start of the
        // current token reads outside the retained region.
        backset += amount;
    }

    /**
     * Signal that the current token is starting and return its first
     * character.
     */
    public char BeginToken() throws IOException {
        // Moves the pending backed-up characters to the front so the buffer holds only the new
        // token. For example, with index 10 and backset 2, the characters at 8 and 9 move to 0 and
        // 1, and index becomes 2.
        System.arraycopy(buffer, index - backset, buffer, 0, backset);
        index = backset;

        // Taken before readChar, so the begin column is the position of the token's first
        // character.
        mark = getEndColumn();

        return readChar();
    }

    /**
     * The "image" of the token most recently scanned.  It is within
     * the underlying stream's buffer and must be copied if it is to
     * be retained.
     */
    public String GetImage() {
        // The image is everything consumed since BeginToken, excluding characters that are backed
        // up and waiting to be replayed.
        return new String(buffer, 0, index - backset);
    }

    /**
     * The last <i>len</i> characters of the image.
     */
    public char[] GetSuffix(int len) {
        String t = GetImage();
        // A len greater than the image length makes substring throw.
        return t.substring(t.length()-len, t.length()).toCharArray();
    }

    /**
     * Clean up any resources held onto.
     */
    public void Done() {
        // After Done, any further read fails with NullPointerException.
        buffer = null;
        reader = null;
    }

    /**
     * data members
     */
    private Reader reader;
    private char[] buffer;
    private int backset = 0;
    private int index;
    private int charCount = 0;

    /**
     * Various position tracking items.
     */
    private int mark;

    /**
     * Default size of the character buffer.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 2048;

}
