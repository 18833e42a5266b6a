/*
 * Stores file contents as byte arrays in database rows: active copies through FileDAO in table
 * PCSFILES, archived copies through FileDAOA in PCSFILESA. Each row read or write runs inside an
 * anonymous ContentOperation whose execute method works through the persistence manager pm and is
 * started with run. New contents get a fresh numeric id and UUID. Sources already held in this
 * store are copied row to row, while other sources are read fully into memory and then written.
 * Data errors are wrapped in IOException subtypes where a stream signature demands it, and
 * unwrapped again on the way back out.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataFileIdNotFoundException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.impl.ContentConnection;
import com.lansadex.content.rdbms.impl.ContentOperation;
import com.lansadex.content.rdbms.impl.RdbmsOperation;
import com.lansadex.content.rdbms.types.UniqueIds;
import com.lansadex.util.DataSource;
import com.lansadex.util.file.TempFile;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.jdo.JDOObjectNotFoundException;

/**
 * Holds no fields of its own; every operation finds its rows by file id, and the table name string
 * decides between the active and archived DAO.
 */
public class DatabaseStore extends FileStore
{
    public void initialize() throws DataException
    {
    }

    public void deleteSchema(Files files)
        throws DataException
    {
    }

    public void flush()
        throws DataException
    {
    }

    /**
     * Returns a handle for a new active copy of source. A null source gives an empty
     * ActiveFileContents bound to this store, and no row is written. Otherwise the id, UUID and
     * size are fixed first, one of the copy paths is chosen by the source's type, and the handle
     * is built from those same values with a null fourth argument.
     */
    public RdbmsFileContents insertContents(DataSource source) throws DataException
    {
        if (source == null)
        {
            return new ActiveFileContents(this);
        }

        try
        {
            // Taken before any copying so the same id and UUID go into both the new row and the
            // returned handle.
            int fileId = UniqueIds.getInstance().nextId();
            String uuid = ContentSystem.generateUUID();
            long fileSize = source.getInputSize();

            if (source instanceof ActiveFileContents)
            {
                ActiveFileContents activeContents = (ActiveFileContents)source;
                validateActiveSource(activeContents);

                // Identity test: only when the source lives in this very store can its row be read
                // straight from PCSFILES by id. A source from another store is streamed through
                // the DataSource overload instead.
                if (activeContents.getFileStore() == this )
                {
                    // Manually copy contents from active to new active
                    insertContents(fileId, uuid, fileSize, activeContents, "PCSFILES");
                }
                else
                {
                    // Copy contents from another active store
                    insertContents(fileId, uuid, fileSize, source);
                }
            }

            else if (source instanceof ArchivedFileContents)
            {
                ArchivedFileContents archivedContents = (ArchivedFileContents)source;
                // An archived source in this store is read from PCSFILESA by id and copied into a
                // new active PCSFILES row.
                if(archivedContents.getFileStore() == this)
                {
                    // Manually copy contents from archived to active
                    insertContents(fileId, uuid, fileSize, archivedContents, "PCSFILESA");
                }
                else
                {
                    // Copy contents from another store
                    insertContents(fileId, uuid, fileSize, source);
                }
            }
            else
            {
                // Unknown source
                insertContents(fileId, uuid, fileSize, source);
            }

            // Size comes from source.getInputSize(), the same value the copy paths were given.
            return new ActiveFileContents(this, fileId, uuid, fileSize, null);
        }
        catch (DataIOException dioe)
        {
            // DataIOException is an IOException that carries a DataException, as close() in the
            // stream below shows. It is caught before the plain IOException so callers get the
            // original data error back.
            throw dioe.getDataException();
        }
        catch (IOException ioe)
        {
            // Any other IO failure is wrapped as a data error so the method keeps its
            // DataException-only signature.
            throw new DataFileIOException(ioe);
        }
    }

    /**
     * Returns a stream the caller writes the new file's bytes into. The bytes go to a temp file
     * first, and the database row is created only when the stream is closed, using the DataSource
     * overload with the temp file as its source.
     */
    public OutputStream insertContents(final ActiveFileContents fileContents,
                                       final int fileId,
                                       final String uuid,
                                       final long fileSize)
        throws IOException
    {
        // A row holds an int size and one byte array, so sizes of Integer.MAX_VALUE or more are
        // refused before any temp file is made.
        if (fileSize >= Integer.MAX_VALUE)
        {
            throw new IOException("File is too large: " + fileSize);
        }

        try
        {
            // Buffering to disk lets the caller write in any pieces, while the database insert
            // still sees one complete source of known size.
            final TempFile tempFile = Files.getInstance().createTempFile();
            OutputStream os = tempFile.openOutputStream();
            return new FilterOutputStream(os)
            {
                private boolean closed = false;


                // FilterOutputStream's default array write sends one byte at a time through
                // write(int); passing the whole range to the underlying stream keeps block writes
                // intact.
                public void write(byte[] b, int off, int len) throws IOException
                {
                    out.write(b, off, len);
                }


                public void close() throws IOException
                {
                    // closed becomes true only after a successful insert, so a repeated close
                    // after success returns at once and the row is inserted only once.
                    if (closed)
                    {
                        return;
                    }

                    try
                    {
                        // Flushing and closing before the insert makes the temp file hold every
                        // written byte. The DataSource overload rejects a source whose input size
                        // differs from fileSize, so bytes still buffered would make the insert
                        // fail.
                        out.flush();
                        out.close();
                        insertContents(fileId, uuid, fileSize, tempFile);

                        // If we get here the data has been successfully inserted
                        closed = true;

                        // Delete the temp file
                        tempFile.getFile().delete();
                        tempFile.setDeleteOnFinalize(false);
                    }
                    // close() may only throw an IOException, so wrap the DataException
                    catch (DataException e)
                    {
                        // close() may only throw IOException; the data error rides inside
                        // DataIOException, which insertContents(DataSource) unwraps.
                        throw new DataIOException(e);
                    }
                }
            };
        }
        catch (DataFileIOException fioe)
        {
            // Failures while creating the temp file arrive as DataFileIOException; its cause is
            // cast back to IOException and rethrown.
            throw (IOException)fioe.getCause();
        }
        catch (DataException de)
        {
            // Other data errors are carried inside DataIOException so this IOException-only method
            // can pass them on.
            throw new DataIOException(de);
        }
    }


    /**
     * Copies a row of this store into a new active PCSFILES row inside one operation. A table of
     * exactly "PCSFILES" reads the source through FileDAO, and any other value reads it through
     * FileDAOA. The stored size and data come from the source row, not from fileSize.
     */
    protected void insertContents(final int fileId, final String uuid, final long fileSize, final FileContents source, final String table) throws DataException
    {
        ContentOperation operation = new ContentOperation(){
                                         protected Object execute(Object arg) throws Exception{
                                             // Starts at -1 and is always overwritten, because a
                                             // failed lookup leaves by the exception below.
                                             int size = -1;
                                             byte[] data = null;

                                             try
                                             {

                                                 // Lookup file from table
                                                 if (table.equals("PCSFILES"))
                                                 {
                                                     FileDAO oldFileDAO = FileDAO.get(pm, source.getFileId());
                                                     size = oldFileDAO.getSize();
                                                     data = oldFileDAO.getData();
                                                 }
                                                 else
                                                 {
                                                     FileDAOA oldFileDAOA = FileDAOA.get(pm, source.getFileId());
                                                     size = oldFileDAOA.getSize();
                                                     data = oldFileDAOA.getData();
                                                 }
                                             }
                                             catch (JDOObjectNotFoundException jde)
                                             {
                                                 // A missing source row becomes
                                                 // DataFileIdNotFoundException carrying the source's
                                                 // id instead of the JDO exception.
                                                 throw new DataFileIdNotFoundException(source.getFileId());
                                             }

                                             // Clone data into a new file dao
                                             FileDAO newFileDAO = new FileDAO(fileId);
                                             // The new row is made persistent under fileId first
                                             // and then filled; its path is left null.
                                             newFileDAO.persist(pm);
                                             newFileDAO.setUuid(uuid);
                                             newFileDAO.setPath(null);
                                             newFileDAO.setSize(size);
                                             newFileDAO.setData(data);
                                             return null;
                                         }
        };
        // The closure captures all it needs, so run gets no argument.
        operation.run(null);
    }

    /**
     * Writes a new active row holding every byte of source. The checks run in this order: a size
     * of -1 throws IllegalArgumentException, a size of 2147483647 throws DataException
     * "DataFileTooLarge" with that number as text, and only after those is a null source rejected.
     */
    protected void insertContents(final int fileId, final String uuid, final long fileSize, final DataSource source) throws DataException, IOException
    {
        if (fileSize < 0)
        {
            throw new IllegalArgumentException("Invalid file size: " + fileSize);
        }

        if (fileSize >= Integer.MAX_VALUE)
        {
            throw new DataException("DataFileTooLarge", new String[] {String.valueOf(fileSize)} );
        }

        if (source == null)
        {
            throw new IllegalArgumentException("Data source is null");
        }

        // The caller's size must equal the source's own report. A mismatch is treated as a wrong
        // argument, and no data is read.
        if (source.getInputSize() != fileSize)
        {
            throw new IllegalArgumentException("Source bytes do not match expected file size");
        }

        // Read data
        DatabaseSourceStream input = null;
        try
        {
            byte[] bytes = null;
            // A zero-length file opens no stream: bytes stays null, so the row gets size 0 and
            // null data. testExistence still counts such a row through FILESIZE = 0.
            if (fileSize > 0)
            {
                input = new DatabaseSourceStream(source.openInputStream());
                // The cast cannot overflow, because fileSize is already known to be below
                // Integer.MAX_VALUE.
                bytes = read(input, (int)fileSize);

                // Check length
                if (input.getBytesRead() != fileSize)
                {
                    // The stream's own byte count must equal fileSize. For example, a source that
                    // delivers 8 bytes when 10 are expected stops here, and no row is written.
                    throw new DataDatabaseException("Source bytes read " + input.getBytesRead() + " did not match expected file size " + fileSize);
                }
            }

            // Create dao
            ContentOperation operation = new ContentOperation(){
                                             // The bytes arrive as the run argument because the
                                             // outer local is reassigned, so it is not effectively
                                             // final and an anonymous class cannot capture it.
                                             protected Object execute(Object arg) throws Exception{
                                                 byte[] bytes = (byte[])arg;
                                                 FileDAO fileDAO = new FileDAO(fileId);
                                                 fileDAO.persist(pm);
                                                 fileDAO.setUuid(uuid);
                                                 fileDAO.setPath(null);
                                                 // Safe narrowing: fileSize was checked to lie
                                                 // between 0 and Integer.MAX_VALUE - 1.
                                                 fileDAO.setSize((int)fileSize);
                                                 fileDAO.setData(bytes);
                                                 return null;
                                             }
            };
            operation.run(bytes);
        }
        finally
        {
            // Anything thrown by close is ignored, so it cannot replace the result or the
            // exception of the try block.
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (Throwable x) {}
            }
        }
    }

    /**
     * Active contents are always read from PCSFILES by their id.
     */
    public InputStream selectContents(ActiveFileContents fileContents) throws IOException
    {
        return selectContents(fileContents.fileId, "PCSFILES");
    }


    /**
     * Same lookup keyed by a FileDAO's id; insertArchivedPropertyValue calls this form on the
     * store that owns the active row's path.
     */
    InputStream selectContents(FileDAO file) throws Exception
    {
        return selectContents(file.getId(), "PCSFILES");
    }

    /**
     * Archived contents are read from PCSFILESA by their id.
     */
    public InputStream selectArchivedContents(ArchivedFileContents fileContents) throws IOException
    {
        return selectContents(fileContents.fileId, "PCSFILESA");
    }

    /**
     * Loads the whole row inside one operation and returns an in-memory stream over its bytes, so
     * the stream stays usable after the operation has finished. A table of exactly "PCSFILES" uses
     * FileDAO; any other name uses FileDAOA.
     */
    protected InputStream selectContents(final int fileId, final String table) throws IOException
    {
        ContentOperation operation = new ContentOperation(){
                                         protected Object execute(Object arg) throws Exception{
                                             byte[] data = null;

                                             // Lookup file from table
                                             if (table.equals("PCSFILES"))
                                             {
                                                 FileDAO fileDAO = FileDAO.get(pm, fileId);
                                                 data = fileDAO.getData();
                                             }
                                             else
                                             {
                                                 FileDAOA fileDAOA = FileDAOA.get(pm, fileId);
                                                 data = fileDAOA.getData();
                                             }

                                             // Create the input stream
                                             InputStream inputStream = null;
                                             // Null data, as stored for zero-length files or after
                                             // a reloaded call, reads as an empty stream rather
                                             // than failing.
                                             if (data == null)
                                             {
                                                 // Handle null data
                                                 inputStream = new ByteArrayInputStream(new byte[0]);
                                             }
                                             else
                                             {
                                                 inputStream = new ByteArrayInputStream(data);
                                             }

                                             // Return input stream
                                             return inputStream;
                                         }
        };
        try
        {
            return (InputStream)operation.run(null);
        }
        catch (DataNotFoundException dnfe)
        {
            // A not-found result from run becomes a FileNotFoundException that names the id and
            // the table.
            throw new FileNotFoundException("cannot find " + Integer.toString(fileId) + " from " + table);
        }
        catch (DataException de)
        {
            // Other data errors are wrapped so they fit the IOException signature.
            throw new DataIOException(de);
        }
    }


    public void deleteFile(ActiveFileContents fileContents) throws IOException
    {
        deleteRecord(fileContents);
    }

    /**
     * Returns the archived row for an active row, creating it when it is missing. An existing
     * FileDAOA with the same id is returned as it is. Otherwise the bytes are gathered, and a new
     * FileDAOA under the active row's id is persisted and filled from the active row.
     */
    public FileDAOA insertArchivedPropertyValue(final FileDAO active) throws Exception
    {
        return (FileDAOA)(new ContentOperation(){
                              protected Object execute(Object arguments) throws Exception
                              {
                                  final int fileId = active.getId();
                                  try
                                  {
                                      return FileDAOA.get(pm, fileId);
                                  }
                                  catch (JDOObjectNotFoundException jde)
                                  {
                                      final int fileSize = active.getSize();
                                      String filePath = active.getPath();
                                      Files files = Files.getInstance();
                                      final FileStore activeStore = files.getStoreFromPath(filePath);
                                      byte[] data;

                                      // The bytes come from one of three places. Size 0 stores
                                      // null data. When the active row's path maps back to this
                                      // store, its bytes are already in the row. Any other store
                                      // streams them through its own selectContents.
                                      if (fileSize == 0)
                                      {
                                          data = null;
                                      }
                                      else if (activeStore == DatabaseStore.this)
                                      {
                                          data = active.getData();
                                      }
                                      else
                                      {
                                          // Copy data from source
                                          DatabaseSourceStream is = null;
                                          try
                                          {
                                              is = new DatabaseSourceStream(activeStore.selectContents(active));
                                              // Reads exactly the recorded size. The count check
                                              // below catches a stream that ends early.
                                              data = DatabaseStore.this.read(is, fileSize);

                                              // Validate data length
                                              if (is.getBytesRead() != fileSize)
                                              {
                                                  throw new DataDatabaseException("Source bytes read " + is.getBytesRead() + " did not match expected file size " + fileSize);
                                              }
                                          }
                                          catch (IOException e)
                                          {
                                              // IO failures of the owning store surface as
                                              // DataFileIOException, the same wrapping
                                              // insertContents uses.
                                              throw new DataFileIOException(e);
                                          }
                                          finally
                                          {
                                              if (is != null)
                                              {
                                                  try
                                                  {
                                                      is.close();
                                                  }
                                                  catch (Throwable x) {}
                                              }
                                          }

                                      }

                                      // Return the archived file
                                      FileDAOA archived = new FileDAOA(fileId);
                                      // The new archived row shares the active row's id, which is
                                      // why the lookup above uses that id to find an earlier
                                      // archived copy.
                                      archived.persist(pm);
                                      archived.setActive(active, null, data);
                                      return archived;
                                  }
                              }
        }).run(null);
    }

    /**
     * These delete hooks do nothing here, so deleting items, versions, property types or content
     * types removes no rows through this class.
     */
    public void deleteContentItemFiles(int itemId) throws DataException
    {
    }

    public void deleteArchivedContentItemFiles(int itemId, int version) throws DataException
    {
    }

    public void deletePropertyTypeFiles(int propertyId) throws DataException
    {
    }

    public void deleteContentTypeFiles(int typeId) throws DataException
    {
    }

    public void deleteFile(int fileId) throws DataException
    {
    }

    protected void deleteActiveFiles(Collection ids)
    {
    }

    protected void deleteArchivedFiles(Collection ids)
    {
    }

    /**
     * Content rows are found by file id alone, so this store has no path ids and returns null.
     */
    protected Object getActivePathId(String activePath)
    {
        return null;
    }

    protected Object getArchivedPathId(String archivedPath)
    {
        return null;
    }

    /**
     * There is no path prefix for rows held in the database.
     */
    protected String getPathPrefix()
    {
        return null;
    }

    /**
     * Replaces the data of an existing active row with everything read from is, and always returns
     * null. reloadContents reads the bytes and passes the operation an array holding the file
     * contents first and the bytes second.
     */
    public String reloadActiveContents(ActiveFileContents fileContents, InputStream is) throws IOException, DataException
    {
        RdbmsOperation operation = new ContentOperation() {
                                       protected Object execute(Object arg) throws Exception
                                       {
                                           Object[] args = (Object[])arg;
                                           FileContents fileContents = (FileContents)args[0];
                                           byte[] bytes = (byte[])args[1];

                                           // Set contents to file dao
                                           FileDAO fileDAO = null;
                                           fileDAO = FileDAO.get(pm, fileContents.fileId);
                                           // The row is loaded with DONT_CHECK_MARKED_DELETED
                                           // before its data is replaced.
                                           fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                           fileDAO.setData(bytes);

                                           return null;
                                       }
        };
        reloadContents(fileContents, is, operation);

        return null;
    }

    /**
     * The archived counterpart: the same array layout, but the row is found and updated through
     * FileDAOA.
     */
    public String reloadArchivedContents(ArchivedFileContents fileContents, InputStream is) throws IOException, DataException
    {
        RdbmsOperation operation = new ContentOperation(){
                                       protected Object execute(Object arg) throws Exception
                                       {
                                           Object[] args = (Object[])arg;
                                           FileContents fileContents = (FileContents)args[0];
                                           byte[] bytes = (byte[])args[1];

                                           // Set contents to file dao
                                           FileDAOA fileDAOA = FileDAOA.get(pm, fileContents.fileId);
                                           fileDAOA.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                           fileDAOA.setData(bytes);

                                           return null;
                                       }
        };
        reloadContents(fileContents, is, operation);

        return null;
    }

    /**
     * Reads the whole stream into memory, then runs the given operation with the contents and
     * bytes. The size comes from the stream, not from fileContents, and only the row's data is
     * set. For example, a 5-byte stream leaves the row holding those 5 bytes. Any failure inside
     * run is rethrown as DataDatabaseException.
     */
    private void reloadContents(FileContents fileContents, InputStream is, RdbmsOperation operation) throws IOException, DataException
    {
        DatabaseSourceStream input = new DatabaseSourceStream(is);
        // The stream is read to its end, so the size is the number of bytes it actually holds.
        byte[] bytes = input.readAllBytes();
        int fileSize = bytes.length;

        // Check length
        if (input.getBytesRead() != fileSize)
        {
            throw new DataDatabaseException("Source bytes read " + input.getBytesRead() + " did not match expected file size" + fileSize);
        }

        try
        {
            // Reload file content
            Object[] args = {fileContents, bytes};
            // Array order matters: the operations cast element 0 to FileContents and element 1 to
            // byte[].
            operation.run(args);
        }
        catch (Exception e)
        {
            throw new DataDatabaseException(e);
        }
    }


    /**
     * Sizes the buffer from is.available() at the start and reads that many bytes; for example, 4
     * reported bytes means exactly 4 are read. The bytes are written only when tableName is
     * exactly "PCSFILES"; for any other name they are read and dropped. Returns null.
     */
    private String reloadContents(FileContents fileContents, InputStream is, String tableName) throws IOException, SQLException, DataException
    {
        DatabaseSourceStream input = new DatabaseSourceStream(is);
        int fileSize = is.available();
        byte[] bytes = read(input, fileSize);


        // Check length
        if (input.getBytesRead() != fileSize)
        {
            throw new DataDatabaseException("Source bytes read " + input.getBytesRead() + " did not match expected file size" + fileSize);
        }

        // Reload file content
        Object[] args = {fileContents, bytes};

        if (tableName.equals("PCSFILES"))
        {
            ContentOperation operation = new ContentOperation(){
                                             protected Object execute(Object arg) throws Exception
                                             {
                                                 Object[] args = (Object[])arg;
                                                 FileContents fileContents = (FileContents)args[0];
                                                 byte[] bytes = (byte[])args[1];

                                                 // Set contents to file dao
                                                 FileDAO fileDAO = null;
                                                 fileDAO = FileDAO.get(pm, fileContents.fileId);
                                                 fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                                 fileDAO.setData(bytes);

                                                 return null;
                                             }
            };

            operation.run(args);
        }

        return null;
    }

    /**
     * Sets the active row's data to null inside one operation and leaves its size unchanged.
     * Afterwards selectContents returns an empty stream for the row, and testExistence reports it
     * missing unless its size is 0. Any failure becomes DataDatabaseException.
     */
    public void activeContentsReloaded(final ActiveFileContents fileContents) throws DataException
    {
        RdbmsOperation operation = new ContentOperation() {
                                       protected Object execute(Object arg) throws Exception
                                       {
                                           FileContents fileContents = (FileContents)arg;
                                           FileDAO fileDAO = null;
                                           fileDAO = FileDAO.get(pm, fileContents.fileId);
                                           fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                           fileDAO.setData(null);
                                           return null;
                                       }
        };
        try
        {
            operation.run(fileContents);
        }
        catch (Exception e)
        {
            throw new DataDatabaseException(e);
        }

    }

    /**
     * Same as activeContentsReloaded, but for the archived row through FileDAOA.
     */
    public void archivedContentsReloaded(final ArchivedFileContents fileContents) throws DataException
    {
        RdbmsOperation operation = new ContentOperation() {
                                       protected Object execute(Object arg) throws Exception
                                       {
                                           FileContents fileContents = (FileContents)arg;
                                           FileDAOA fileDAOA = FileDAOA.get(pm, fileContents.fileId);
                                           fileDAOA.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                           fileDAOA.setData(null);
                                           return null;
                                       }
        };

        try
        {
            operation.run(fileContents);
        }
        catch (Exception e)
        {
            throw new DataDatabaseException(e);
        }
    }

    /**
     * Nulls the data of an active row; any table name other than exactly "PCSFILES" does nothing.
     */
    private void contentsReloaded(FileContents fileContents, String tableName) throws DataException
    {
        if (tableName.equals("PCSFILES"))
        {
            ContentOperation operation = new ContentOperation(){
                                             protected Object execute(Object arg) throws Exception
                                             {
                                                 FileContents fileContents = (FileContents)arg;
                                                 FileDAO fileDAO = null;
                                                 fileDAO = FileDAO.get(pm, fileContents.fileId);
                                                 fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                                                 fileDAO.setData(null);
                                                 return null;
                                             }
            };
            operation.run(fileContents);
        }
    }

    /**
     * Asks through plain SQL, not the DAOs, whether the row for these contents exists in the table
     * for their kind and holds usable data.
     */
    public boolean testExistence(FileContents contents) throws DataException
    {
        // Check mode
        boolean archived = (contents instanceof ArchivedFileContents);
        // Archived contents use PCSFILESA; every other kind uses PCSFILES.
        String suffix = (archived) ? "A" : "";
        String table = "PCSFILES" + suffix;

        // Get id
        int id = contents.getFileId();
        // An id or size of -1 ends the check with false before any connection is opened.
        int size = (int)contents.getFileSize();

        // Ensure an id was set
        if (id == -1 || size == -1)
        {
            // Return false if no id is set
            return false;
        }

        // Select the fileid from the table
        ContentConnection connection = new ContentConnection();
        try
        {
            connection.open();
            // Only the two fixed table names are concatenated in, and the id is bound as a
            // parameter. A row counts only if it has data or a recorded size of zero: FILESIZE 0
            // with null FILEDATA gives true, while FILESIZE 12 with null FILEDATA gives false.
            PreparedStatement ps = connection.prepareStatement(
                "SELECT FILEID FROM " + table + " " +
                "WHERE FILEID = ? " +
                "AND (FILEDATA IS NOT NULL OR FILESIZE = 0)"
            );

            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            boolean exists = rs.next();
            rs.close();
            ps.close();
            return exists;
        }
        catch (SQLException e)
        {
            throw new DataDatabaseException(e);
        }
        finally
        {
            // The connection is closed whether the query succeeded or threw.
            connection.close();
        }
    }


    /**
     * Both active and archived contents report the same location, because both tables live in the
     * database.
     */
    public String getActiveLocation()
    {
        return "database";
    }

    public String getArchivedLocation()
    {
        return "database";
    }

    /**
     * Fills a buffer of exactly maxSize bytes with repeated reads until it is full or the stream
     * reports its end. The array is always returned at full length, so callers compare
     * getBytesRead with the expected size to spot a short source. Example: with maxSize 10, a
     * first read of 6 bytes leaves 4, and one more read of 4 ends the loop at index 10.
     */
    private byte[] read(DatabaseSourceStream input, int maxSize) throws IOException, DataDatabaseException
    {
        byte[] bytes = new byte[maxSize];
        int readSize = input.read(bytes);
        int nextIndex = readSize;
        int remainSize = maxSize - readSize;

        while ((remainSize > 0) && (readSize != -1))
        {
            // Each later read starts at nextIndex and asks only for the bytes still missing, so
            // earlier data is never overwritten.
            readSize = input.read(bytes, nextIndex, remainSize);
            remainSize = remainSize - readSize;
            nextIndex = nextIndex + readSize;
        }

        return bytes;
    }

}
