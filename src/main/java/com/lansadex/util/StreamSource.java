/*
 * Presents one existing input stream as a DataSource with an optional known size. Each
 * openInputStream call returns a wrapper that forwards reads, skips, available, mark and reset to
 * that same stream. So every wrapper shares one read position, and bytes read through one are gone
 * for the others. Closing a wrapper only disables it, and the underlying stream stays open.
 */
package com.lansadex.util;

import java.io.IOException;
import java.io.InputStream;

public class StreamSource implements DataSource {

    public StreamSource(InputStream is) { this(is, -1); }

    public StreamSource(InputStream is, long size) {
        if (is == null) throw new IllegalArgumentException("Input stream is null");
        // -1 means the size is unknown; anything smaller is rejected.
        if (size < -1) {
            throw new IllegalArgumentException("Invalid size value: " + size);
        }
        this.is = is;
        this.size = size;
    }

    public InputStream openInputStream() throws IOException {
        return new InputStream() {
            private boolean closed = false;

            public int available() throws IOException {
                checkOpen();
                return StreamSource.this.is.available();
            }
            public void close() throws IOException {
                closed = true;
            }
            // After close, mark does nothing and markSupported reports false, while reads, skip,
            // available and reset throw IOException.
            public void mark(int readLimit) {
                if (!closed) {
                    InputStream instance = StreamSource.this.getInputStream();
                    instance.mark(readLimit);
                }
            }
            public boolean markSupported() {
                if (closed) return false;
                InputStream instance = StreamSource.this.getInputStream();
                return instance.markSupported();
            }
            public int read() throws IOException {
                checkOpen();
                return StreamSource.this.is.read();
            }
            public int read(byte[] buffer) throws IOException {
                checkOpen();
                return StreamSource.this.is.read(buffer);
            }
            public int read(byte[] buffer, int offset, int length) throws IOException {
                checkOpen();
                return StreamSource.this.is.read(buffer, offset, length);
            }
            public void reset() throws IOException {
                checkOpen();
                InputStream instance = StreamSource.this.getInputStream();
                instance.reset();
            }
            public long skip(long n) throws IOException {
                checkOpen();
                return StreamSource.this.is.skip(n);
            }
            private void checkOpen() throws IOException {
                if (closed) throw new IOException("Stream is closed");
            }
        };
    }

    public InputStream getInputStream() { return is; }

    /**
     * Returns the size given to the constructor, or -1 when unknown; it is not checked against the
     * stream.
     */
    public long getInputSize() throws IOException {
        return size;
    }
    
    final InputStream is;
    private final long size;
}
