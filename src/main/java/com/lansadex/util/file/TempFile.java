package com.lansadex.util.file;

import com.lansadex.util.ByteArraySource;
import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A class which wraps a temporary file so it can be deleted when
 * finalized. If the file cannot be deleted on finalization, it is
 * added to a static list which is flushed on each finalization.
 */
public class TempFile implements DataSource, DataSink
{
    /**
     * Holds SoftReferences to TempFile copies whose files could not be deleted; every finalize
     * retries them.
     */
    private static final LinkedList files = new LinkedList();
    
    /**
     * The backing file.
     */
    final File file;
    
    private boolean deleteOnFinalize = true;
    
    /**
     * Create a new TempFile.
     * @param file must be non-null.  It is assumed that this file needs to be deleted
     *        when the TempFile is finalized.
     * @throws NullPointerException if file is null
     */
    public TempFile( File file )
    {
        if ( file == null )
            throw new NullPointerException();
        
        this.file = file;
    }
    
    /**
     * Return the backing file.
     */
    public File getFile()
    {
        return file;
    }
    
    /**
     * Get the current size of the backing file.  Note that clients can change
     * the size by adding something to the end of the file or replacing the
     * file entirely with another file.
     */
    public synchronized long getSize()
    {
        return file.length();
    }
    
    /**
     * Rename the backing file.
     * @see File#renameTo
     */
    public synchronized boolean renameTo( File file )
    {
        // After a successful rename the new path is no longer this TempFile's to delete, so
        // deletion on finalize is turned off.
        if ( this.file.renameTo( file ) )
        {
            this.deleteOnFinalize = false;
            return true;
        }
        
        return false;
    }
    
    /**
     * Delete the backing file.
     * @see File#delete
     */
    public synchronized boolean deleteFile()
    {
        boolean deleted = file.delete();
        // Deletion stays pending only if the delete failed and the file still exists; a file
        // already gone needs no retry.
        deleteOnFinalize = !deleted && file.exists();
        return deleted;
    }
    
    /**
     * Open an input stream onto the file.
     * @see Owner
     */
    public InputStream openInputStream() throws FileNotFoundException
    {
        // The returned stream holds this TempFile, keeping it reachable so its finalizer cannot
        // delete the file while the stream is open.
        return new FileInputStreamWrapper( this );
    }
    
    /**
     * Implements DataSource.getInputSize returns the current size of the file.
     * @see DataSource
     */
    public long getInputSize() throws IOException
    {
        return file.length();
    }
    
    /**
     * Implements DataSink.openOutputStream, delegates to openOutputStream(boolean).
     * @see DataSink
     */
    public OutputStream openOutputStream( long size, boolean append ) throws FileNotFoundException
    {
        // The size hint is ignored.
        return openOutputStream( append );
    }
    
    /**
     * Implements DataSink.openOutputStream, delegates to openOutputStream(false).
     * @see DataSink
     */
    public OutputStream openOutputStream() throws FileNotFoundException
    {
        return openOutputStream( false );
    }
    
    /**
     * Open an output stream onto the file, appending if specified.
     * @see Owner
     */
    public OutputStream openOutputStream( boolean append ) throws FileNotFoundException
    {
        return new FileOutputStreamWrapper( this, append );
    }
    
    /**
     * Open a file reader onto the file.
     * @see Owner
     */
    public FileReader openFileReader() throws FileNotFoundException
    {
        return new FileReaderWrapper( this );
    }
    
    /**
     * Open a file writer onto the file.
     * @see Owner
     */
    public FileWriter openFileWriter() throws IOException
    {
        return openFileWriter( false );
    }
    
    /**
     * Open a file writer onto the file, appending if specified.
     * @see Owner
     */
    public FileWriter openFileWriter( boolean append ) throws IOException
    {
        return new FileWriterWrapper( this, append );
    }
    
    /**
     * Open a random access file onto the backing file.
     * @see RandomAccessFile#RandomAccessFile
     * @see Owner
     */
    public RandomAccessFile openRandomAccessFile( String mode ) throws FileNotFoundException
    {
        return new RandomAccessFileWrapper( this, mode );
    }
    
    /**
     * Get whether or not the backing file should be deleted.
     * @see #setDeleteOnFinalize
     */
    public boolean getDeleteOnFinalize()
    {
        return deleteOnFinalize;
    }
    
    /**
     * Configure whether or not the backing file should be deleted on finalization.
     * @see #deleteFile
     */
    public synchronized TempFile setDeleteOnFinalize( boolean deleteOnFinalize )
    {
        this.deleteOnFinalize = deleteOnFinalize;
        return this;
    }
    
    /**
     * Retry deleting backing files which couldn't be deleted earlier, then
     * delete this backing file if deleteOnFinalize is set.
     */
    protected void finalize() throws Throwable
    {
        // delete any files in the delete list first
        
        if ( files.size() > 0 )
        {
            // Size is read without the lock as a quick check; the pass itself runs under the lock
            // because many finalizers may run at once.
            synchronized ( files )
            {
                for ( Iterator i = files.iterator(); i.hasNext() ; )
                {
                    TempFile temp = (TempFile)((SoftReference)i.next()).get();
                    // An entry is dropped once its referent is cleared, its file is deleted, or
                    // its deletion was turned off.
                    if ( temp == null || temp.deleteFile() || !temp.deleteOnFinalize )
                        i.remove();
                }
            }
        }
        
        // A failed delete is parked as a fresh TempFile on the same path, whose own finalize
        // retries it if the soft reference is cleared.
        if ( deleteOnFinalize && !deleteFile() && file.exists() )
        {
            synchronized ( files )
            {
                // The new TempFile defaults to deleteOnFinalize true.
                files.add( new SoftReference( new TempFile( file ) ) );
            }
        }
    }
    
    /**
     * Two temp files are equal if their backing files are equal.
     */
    public boolean equals( Object o )
    {
        // Equality and hash follow the backing File, so two TempFiles over one path are equal.
        return o instanceof TempFile
            ? file.equals( ((TempFile)o).file )
            : false;
    }
    
    /**
     * Return the hash code of the backing file.
     */
    public int hashCode()
    {
        return file.hashCode();
    }
    
    /**
     * Return the string representation of the backing file.
     */
    public String toString()
    {
        return file.toString();
    }
    
    /**
     * Self-test: the file must survive while the TempFile or a stream from it is reachable, and be
     * gone after both are dropped and a GC runs.
     */
    public static void main(String args[])
    {
        try
        {
            File file = File.createTempFile( "test", ".tmp" );
            TempFile temp = new TempFile( file );
            
            ByteArraySource data = new ByteArraySource( new byte[] {0,1,2} );
            DataBytes.copy( data, temp );
            
            check( file.exists() );
            System.gc();
            check( file.exists() );
            OutputStream os = temp.openOutputStream( true );
            os.close();
            
            temp = null;
            
            // The output stream still holds the TempFile, so nothing is finalized yet.
            check( file.exists() );

            os = null;
            
            // A finalizer runs only once the GC has found its object unreachable, which may take
            // more than one collection.
            for ( int i = 0; i < 20 && file.exists(); i++ )
            {
                System.gc();
                System.runFinalization();
            }
            
            check( !file.exists() );
            
            System.exit( 0 );
        }
        catch ( Throwable t )
        {
            t.printStackTrace();
            System.exit( 1 );
        }
    }
    
    private static void check( boolean condition )
        throws Throwable
    {
        if ( !condition )
            throw new Throwable( "Check failed" );
    }
    
    
    /**
     * Permits a class to declare publicly which temp file it is using.
     */
    public interface Owner
    {
        /**
         * Returns the temp file.
         * @return The TempFile.
         */
        public TempFile getTempFile();
    }
}
