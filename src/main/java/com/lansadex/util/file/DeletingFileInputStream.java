package com.lansadex.util.file;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A FileInputStream that deletes its file on close, and closes itself as soon as a read hits end
 * of stream.
 */
public class DeletingFileInputStream extends FileInputStream {

    private String   m_sFilePath;    
    private boolean  m_bClosed = false;
    
	public DeletingFileInputStream( File file )
			throws FileNotFoundException {
		super( file );
        m_sFilePath = file.getAbsolutePath();
	}

	public DeletingFileInputStream( String name )
			throws FileNotFoundException {
		super( name );
        m_sFilePath = name;
	}
    
    /**
     * Both private constructors always throw, so a stream is only built from a name or File,
     * keeping m_sFilePath set for close.
     */
    private DeletingFileInputStream()
            throws FileNotFoundException {
        super("");
        throw new FileNotFoundException("This constructor shouldn't be used");
    }
    
    private DeletingFileInputStream( FileDescriptor fdObj )
            throws FileNotFoundException {
        super("");
        throw new FileNotFoundException("This constructor shouldn't be used");
    }
    
/*----------------------------------------------------------------------------------*/
/* -- o v e r r i d d e n   m e t h o d s-- */
/*----------------------------------------------------------------------------------*/
		

	/**
	  *	Overrides the super-class close method, ensuring that the file 
      *	is deleted when closed
	  */
	public void close()
            throws java.io.IOException {
        // The flag makes close idempotent, so the explicit close after an end-of-stream read does
        // not try to delete twice.
        if ( ! m_bClosed ) {
            // The stream is closed before the delete, since some platforms refuse to delete a file
            // that is still open.
            super.close();
            File f = new File( m_sFilePath );
            if ( f.exists() ) {
                boolean success = f.delete();
                if ( ! success ) {
                    // m_bClosed stays false on this path, so a later close retries the delete.
                    throw new IOException("Unable to delete file " + m_sFilePath +
                                          " in DeletingFileInputStream::close- perhaps the file is still open?");
                }
            }
            // A file that has already vanished still counts as closed without error.
            m_bClosed = true;
        }
	}
    
	/**
	  *	Invokes the underlying superclass method to do a unit read, and 
      * checks if the end of the stream was reached, in which
      * case the file is closed.
	  */
	public int read()
			throws java.io.IOException {
		int res = super.read();
        // Reaching end of stream deletes the file, so it cannot be reread or reset after the last
        // byte.
        if ( -1 == res ) {
            close();
        }
        return res;
	}
    
	/**
	  *	Invokes the underlying superclass method to do a block read, 
      * checks if the end of the stream was reached, in which
      * case the file is closed.
	  */
    public int read(byte[] b)
            throws java.io.IOException {
        int res = super.read(b);
        if ( -1 == res ) {
            close();
        }
        return res;
    }
    
	/**
	  *	Invokes the underlying superclass method to do a block read, 
      * checks if the end of the stream was reached, in which
      * case the file is closed.
	  */
    public int read(byte[] b, int off, int len)
            throws java.io.IOException {
        int res = super.read(b, off, len);
        if ( -1 == res ) {
            close();
        }
        return res;
    }
        
    /**
      * We do not support mark/reset
      * @return False
      */
    public boolean markSupported() { 
        return false; 
    }
    
    /**
      * We do not support mark/reset
      */
    public void reset() throws IOException {
        // Mark is a no-op and reset always throws, matching markSupported returning false.
        throw new IOException("DeletingFileInputStream::reset is not supported");
    }
    
    /**
      * We do not support mark/reset
      */
    public void mark(int readlimit) { 
    }
}
