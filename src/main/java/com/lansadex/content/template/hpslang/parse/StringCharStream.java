package com.lansadex.content.template.hpslang.parse;

import java.io.EOFException;
import java.io.IOException;

/**
 * A CharStream which reads characters from a String.
 */
public class StringCharStream implements CharStream {

    /**
     * Construct the StringCharStream.
     *
     * @param input the string to use as input for a parse.
     */
    public StringCharStream(String input) {
        // A null input throws NullPointerException here when length is read.
        text = input;
        cursor = 0;
        mark = 0;
        size = text.length();
    }

    /**
     * Read a single character from the stream.
     */
    public char readChar() throws IOException {
        // size is fixed at construction, so reading past the end of the string always raises
        // EOFException.
        if (cursor >= size) {
            throw new EOFException();
        }
        else {
            return text.charAt( cursor++ );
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
        return cursor;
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
        // backup only moves the cursor; backing up further than the current token lets GetImage
        // see a cursor before mark, and substring then throws.
        cursor -= amount;
    }

    /**
     * Signal that the current token is starting and return its first
     * character.
     */
    public char BeginToken() throws IOException {
        // mark records the token's first character, so GetImage returns text[mark, cursor).
        mark = cursor;
        return readChar();
    }

    /**
     * The "image" of the token most recently scanned.  It is within
     * the underlying stream's buffer and must be copied if it is to
     * be retained.
     */
    public String GetImage() {

        return text.substring(mark, cursor);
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
        text = null;
    }

    /**
     * data members
     */
    private String text;
    private int cursor;
    private int size;

    /**
     * Various position tracking items.
     */
    private int mark;
}
