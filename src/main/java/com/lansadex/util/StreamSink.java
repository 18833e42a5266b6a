/*
 * Presents one existing output stream as a DataSink. Each openOutputStream call returns a wrapper
 * that forwards writes and flushes to that stream, and hintSize and append are ignored. Closing a
 * wrapper only disables it, so the underlying stream stays open for later openings.
 */
package com.lansadex.util;

import java.io.IOException;
import java.io.OutputStream;

public class StreamSink implements DataSink {

    public StreamSink(OutputStream os) { this.os = os; }

    public OutputStream openOutputStream(long hintSize, boolean append) throws IOException {
        return new OutputStream() {
            private boolean closed = false;

            // Later calls through this wrapper throw IOException.
            public void close() throws IOException {
                closed = true;
            }

            public void flush() throws IOException {
                checkOpen();
                StreamSink.this.os.flush();
            }

            public void write(int b) throws IOException {
                checkOpen();
                StreamSink.this.os.write(b);
            }

            public void write(byte[] b) throws IOException {
                checkOpen();
                StreamSink.this.os.write(b);
            }

            public void write(byte[] b, int offset, int length) throws IOException {
                checkOpen();
                StreamSink.this.os.write(b, offset, length);
            }

            private void checkOpen() throws IOException {
                if (closed) throw new IOException("Stream is closed");
            }
        };
    }

    public OutputStream getOutputStream() { return os; }

    final OutputStream os;
}
