/*
 * Wraps another input stream and adds mark and reset by copying the bytes read after a mark into
 * an internal buffer. Reads, skips and available first use the bytes held in the buffer between
 * position and count, then go to the source. Once no mark is active and the buffer is drained,
 * every call goes straight to the source. mark moves unread buffered bytes to the front and
 * records the read limit, reset rewinds position to zero, and close releases the buffer. All
 * public methods except markSupported are synchronized on the instance.
 */
package com.lansadex.util;

import java.io.IOException;
import java.io.InputStream;

public class MarkableInputStream extends InputStream {
    /**
     * Never null, as the constructor checks; close closes it.
     */
    private final InputStream source; 

    public MarkableInputStream(InputStream source) {
        if (source == null) {
            throw new IllegalArgumentException("source is null"); 
        }
       this.source = source;
    }
    
    public InputStream getSource() { return source; }
    
    public synchronized int available() throws IOException {
        if (closed) {
            throw new IOException("Stream is closed"); 
        }

        // The sum is done in long so it cannot wrap, and a negative count from the source is
        // treated as zero; for example count 10, position 4 and 5 from the source gives 11.
        long buffered = count - position;
        long sourced = source.available();
        if (sourced < 0) {
            sourced = 0;
        }
        long result = buffered + sourced;
        if (result > Integer.MAX_VALUE) {
            result = Integer.MAX_VALUE;
        }
        return (int)result; 
    }
 
    public synchronized int read() throws IOException {
        if (closed) {
            throw new IOException("Stream is closed"); 
        }
 
        // With no mark and nothing left to replay there is nothing to record.
        if (!marked && (position == count)) {
            // no need to buffer data.
            return source.read();
        }
 
        if (position < count) {
            // Position is tested before the increment, so with limit 3 the mark survives replaying
            // the bytes at positions 0, 1 and 2 and is dropped at position 3.
            marked = false || (position < limit);  // possibly free buffer.
            return buffer[position++] & 0xFF;
        }
        
        int b = source.read();
        if (b < 0) {
            return -1; // EOF;
        }
         
        // Buffer data since we're not at EOF.
        marked = false || (position < limit);  // possibly free buffer.
        // Past the limit the byte is returned without being kept, and reset then throws because
        // the mark is gone.
        if (marked) {
            allocate(count + 1);
            buffer[position++] = (byte)b;
            count++;
        }
 
        return b;
    }
 
    public synchronized int read(byte b[]) throws IOException {
        return read(b, 0, b.length);
    }
 
    public synchronized int read(byte b[], int off, int len) throws IOException {
        // Bounds are checked before the closed check, and off > b.length - len avoids the overflow
        // that off + len could cause.
        if((off < 0) ||(len < 0) ||(off > b.length - len)) {
            throw new IndexOutOfBoundsException();
        }
 
        if (closed) {
            throw new IOException("Stream is closed"); 
        }
 
        if (!marked && (position == count)) {
            return source.read(b, off, len); 
        }
 
        if (len == 0) {
            return 0; // nothing to copy
        }
 
        int result = 0;
        int bufferAvailable = count - position;
        
        // copy what we can from the buffered data.
        if (bufferAvailable > 0) {
            if (bufferAvailable > len) {
                bufferAvailable = len;
            }
            System.arraycopy(buffer, position, b, off, bufferAvailable);
            position += bufferAvailable;
            result += bufferAvailable;
        }
 
        // Read remaining data from input stream directly into b.
        int bytesRead = len - result;  //bytes we want to read.
        if (bytesRead > 0) {
            // The rest is read into the caller's array after the buffered part; at end of stream
            // -1 is returned only when no buffered bytes were copied.
            bytesRead = source.read(b, off + result, bytesRead); 
            if (bytesRead < 0) {
                if (result == 0) return -1;
                else bytesRead = 0;
            }
            result += bytesRead;
        }
 
        // Buffer newly read data if still marked
        marked = bytesRead <= limit - position;  
        // The source bytes are copied from the caller's array onto the end of the buffer; for
        // example off 0, 3 buffered and 5 source bytes gives result 8 and copy offset 3.
        if (marked && bytesRead > 0) {
            int newCount = count + bytesRead;
            allocate(newCount);
            System.arraycopy(b, off + result - bytesRead, buffer, count, bytesRead);
            count = newCount;
            position = newCount;
        }
 
        return result;
    }
 
    public synchronized long skip(long len) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");  
        }
 
        if (!marked && (position == count)) {
            return source.skip(len);  // No need to buffer skipped data.
        }
 
        if (len <= 0) {
            return 0; // nothing to do.
        }
 
        long result = 0;
        // The mark is kept only if the whole skip fits under the read limit; when it is kept,
        // skipped bytes are read into the buffer so reset can replay them.
        marked = false || (len <= limit - position);  
        int bufferAvailable = count - position;
 
        if (bufferAvailable > 0) {
            // Skip over buffered data.
            if (bufferAvailable > len) {
                bufferAvailable = (int)len;
            }
            position += bufferAvailable;
            result += bufferAvailable;
        }
 
        long bytesRead = len - result;
        if (bytesRead > 0) {
            if (marked) {
                int newCount = count + (int)bytesRead;
                allocate(newCount);
                // A single read may return fewer bytes than asked; only the bytes that arrive are
                // counted, and end of stream counts as zero.
                bytesRead = source.read(buffer, count, (int)bytesRead);
                if (bytesRead < 0) {
                    bytesRead = 0;
                } else {
                    count += bytesRead;
                    position = count;
                }
            } else {
                bytesRead = source.skip(bytesRead);  // skip as usual.
                if (bytesRead < 0) {
                    bytesRead = 0;
                }
            }
            result += bytesRead;
        }
 
        return result;
    }
 
    public boolean markSupported() {
        return true; // We support mark()/reset().
    }
 
    /**
     * Bytes before the current position are discarded and the unread ones move to index 0; for
     * example count 10 and position 6 leave 4 bytes and count 4. A closed stream ignores the call.
     */
    public synchronized void mark(int readlimit) {
        if (readlimit < 0) {
            throw new IllegalArgumentException("readlimit is less than 0"); 
        }
 
        if (closed) {
            return;
        }
 
        int availableBufferBytes = count - position;
        if (availableBufferBytes > 0) System.arraycopy(
            buffer, position, buffer, 0, availableBufferBytes
        );
        
        marked = true;
        position = 0;
        count = availableBufferBytes;
        limit = readlimit;
    }
 
    public synchronized void reset() throws IOException {
        if (closed) {
           throw new IOException("Stream is closed"); 
        }
 
        if (!marked) {
           throw new IOException("Not marked"); 
        }
 
        // Later reads replay the buffer up to count before reading the source again.
        position = 0;
        // Could free buffer if position == count at this point.
    }
 
    public synchronized void close() throws IOException {
        // Only the first call closes the source.
        if (!closed) {
            source.close();
            buffer = null;
            closed = true;
        }
    }
 
    /**
     * Keeps the first count bytes. A new buffer is twice size, at least DEFAULT_SIZE, then capped
     * at limit; size 100 with limit 50000 gives 8192.
     */
    private void allocate(int size) {
        if (size < 0) {
            throw new OutOfMemoryError();
        }
 
        if (buffer == null ||(buffer.length < size)) {
            int newBufferSize = size * 2;
            if (newBufferSize < DEFAULT_SIZE) {
                newBufferSize = DEFAULT_SIZE;
            }
            if (newBufferSize > limit) {
                newBufferSize = limit;
            }
            if (buffer == null) {
                buffer = new byte[newBufferSize];
            } else {
                byte[] newbuffer = new byte[newBufferSize] ;
                System.arraycopy(buffer, 0, newbuffer, 0, count); 
                buffer = newbuffer;
            }
        }
    }
    
    /**
     * True while bytes read must be kept for reset.
     */
    private boolean marked = false; 
    private byte buffer[] = null;
    /**
     * Bytes from position to count are unread; those before it are replayed after reset.
     */
    private int position = 0;
    /**
     * Read limit from the last mark; it also caps the buffer size.
     */
    private int limit = 0;
    private int count = 0;
    private boolean closed = false;
    private static final int DEFAULT_SIZE = 8192;
}
