package com.lansadex.content.util.io;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

    /**
     * OutputStream's array write methods call this once per byte, so they discard as well.
     */
    public void write(int b) {
    }
}
