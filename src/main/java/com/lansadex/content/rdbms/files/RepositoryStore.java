/*
 * Keeps file contents as documents in a document repository reached through a Hessian client, and
 * refers to each one in the file records by the path "dr:" plus the document id. initialize must
 * run before any instance method, because it creates the repository client. Inserts first create
 * the document, then write its record; if a step fails before the record is written, the document
 * is deleted. Property updates and archiving register transaction listeners that delete the
 * superseded document after a commit, or the newly archived one after a rollback.
 * synchronizeDocuments streams every stored 'dr:' path to the repository and deletes the active
 * file records for the ids it gets back.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataDocumentRepositoryException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.impl.ContentOperation;
import com.lansadex.content.rdbms.schema.Fields;
import com.lansadex.content.rdbms.types.UniqueIds;
import com.lansadex.content.util.config.MissingValueException;
import com.lansadex.content.util.config.XmlConfig;
import com.lansadex.content.util.crypto.CryptoUtil;
import com.lansadex.content.util.transaction.TransactionListener;
import com.lansadex.dr.ActiveDocument;
import com.lansadex.dr.ArchivedDocument;
import com.lansadex.dr.DocumentRepository;
import com.lansadex.dr.RepositoryDocument;
import com.lansadex.dr.RepositoryErrors;
import com.lansadex.dr.RepositoryException;
import com.lansadex.dr.RepositoryIOException;
import com.lansadex.dr.RepositoryIterator;
import com.lansadex.dr.hessian.HessianClientFactory;
import com.lansadex.dr.util.CollectionIterator;
import com.lansadex.dr.util.config.XConfig;
import com.lansadex.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jdo.JDOObjectNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RepositoryStore
  extends FileStore
{
  private static Log log = LogFactory.getLog(RepositoryStore.class);

  /**
   * makePath and getDocumentId turn an id into a path and back, so "abc" becomes "dr:abc".
   * PathIterator's query matches the same literal text.
   */
  public static String PATH_PREFIX = "dr:";

  /**
   * Stays null until initialize succeeds, and every instance method dereferences it.
   */
  private DocumentRepository repository = null;

  public static XmlConfig getConfig()
    throws IOException,
    MissingValueException
  {
    String paths = new File(ContentSystem.getPropertyFilesLocation(), "dr.xml").getPath();

    // The dr.config property overrides the default location, dr.xml in the property files
    // directory.
    paths = ContentSystem.getProperty("dr.config", paths);

    XmlConfig config = new XmlConfig(paths);

    return config;
  }

  /**
   * Builds the client's property map from three entries: the configuration wrapped as XConfig, the
   * application password and the application name. Any failure is logged and rethrown as a
   * RepositoryException.
   */
  public static DocumentRepository getRepository(XmlConfig config)
    throws RepositoryException
  {
    try
    {
      Map properties = new HashMap();

      XConfig xcfg = new XConfig(config.getSource());

      properties.put("config", xcfg);

      String password = config.getString("/dr/application/password");

      // The configuration holds the password encrypted, and the client is given the decrypted
      // value.
      password = CryptoUtil.decrypt(password);

      properties.put("application/password", password);

      String appName = config.getString("/dr/application/name");
      properties.put("application/name", appName);

      HessianClientFactory hessianFactory = new HessianClientFactory();
      DocumentRepository repo = hessianFactory.getInstance(properties);

      return repo;
    }
    catch (Exception exc) {
      log.error(exc);
      throw new RepositoryException(exc);
    }
  }

  /**
   * Repository failures become DataDocumentRepositoryException. Anything else, such as an
   * unreadable or incomplete configuration from getConfig, becomes DataDatabaseException.
   */
  public void initialize()
    throws DataException
  {
    try
    {
      XmlConfig config = getConfig();
      if (log.isInfoEnabled())
        log.info("Document repository configuration file loaded: ");
      this.repository = getRepository(config);
    } catch (RepositoryException e) {
      e.printStackTrace(System.out);
      throw new DataDocumentRepositoryException(e);
    } catch (Throwable e) {
      throw new DataDatabaseException(e);
    }
  }

  public void deleteSchema(Files files)
    throws DataException
  {
    try
    {
      long timestamp = this.repository.getSynchronizeTimestamp();
      // Synchronizes at the repository's current timestamp with an empty id list, whereas
      // synchronizeDocuments passes every stored path.
      this.repository.synchronizeDocuments(timestamp, new CollectionIterator(Collections.EMPTY_LIST));
    } catch (RepositoryException e) {
      throw new DataDocumentRepositoryException(e);
    }
  }

  public void flush()
    throws DataException
  {
  }

  public RdbmsFileContents insertContents(DataSource source)
    throws DataException
  {
    // A null source yields empty active contents without contacting the repository.
    if (source == null) {
      return new ActiveFileContents(this);
    }
    ActiveDocument document = null;
    try {
      long fileSize = source.getInputSize();
      if (fileSize < 0L)
        throw new IllegalArgumentException("Invalid input size: " + fileSize);
      // The limit is Integer.MAX_VALUE, so a 3,000,000,000-byte source fails here, while a
      // negative size is rejected as an argument error.
      if (fileSize >= 2147483647L)
        throw new DataException("DataFileTooLarge", new String[] { String.valueOf(fileSize) });
      if ((source instanceof ActiveFileContents)) {
        validateActiveSource((ActiveFileContents)source);
      }
      document = this.repository.createActiveDocument();

      InputStream is = source.openInputStream();
      try {
        document.setContents(is, fileSize);
      } finally {
        // The source stream is closed even when setContents fails, and the finally below then
        // deletes the half-written document.
        is.close();
      }
      int fileId = UniqueIds.getInstance().nextId();
      String uuid = ContentSystem.generateUUID();
      String filePath = makePath(document);

      insertRecord(fileId, uuid, fileSize, filePath);

      // Clearing the reference after the record is written keeps the finally block from deleting
      // the now-referenced document. Any earlier exception leaves it set, and its deletion errors
      // are ignored.
      document = null;

      return new ActiveFileContents(this, fileId, uuid, fileSize, filePath);
    } catch (RepositoryIOException e) {
      throw new DataDocumentRepositoryException(e);
    } catch (RepositoryException e) {
      e.printStackTrace(System.out);
      throw new DataDocumentRepositoryException(e);
    } catch (DataIOException e) {
      // Unwraps the DataException carried inside the IO exception, so callers see the original
      // data error.
      throw e.getDataException();
    } catch (IOException e) {
      throw new DataFileIOException(e); } finally {
      if (document != null)
        try { document.delete(); } catch (Throwable x) {
        } 
    }
  }

  /**
   * The document is created now, but the caller must close the returned stream for the record to
   * exist. Only close writes the record; a stream never closed leaves a document with no record.
   */
  public OutputStream insertContents(final ActiveFileContents fileContents, final int fileId, final String uuid, final long fileSize)
    throws IOException
  {
    if (fileSize >= 2147483647L)
      throw new IOException("File is too large: " + fileSize);
    try
    {
      final ActiveDocument document = this.repository.createActiveDocument();

      OutputStream output = document.openOutputStream(fileSize);

      // The file record is inserted only once the stream is closed; on failure the document is removed.
      return new FilterOutputStream(output) {
        // This flag is set only after the record is inserted, so a repeated close returns at once.
        // If insertRecord fails, it stays false and the document is deleted.
        private boolean closed = false;

        public void write(int b)
          throws IOException
        {
          try {
            this.out.write(b);
          }
          catch (RepositoryIOException e) {
            // Repository stream errors are wrapped in DataIOException so they still travel as
            // IOException through the stream API.
            throw new DataIOException(new DataDocumentRepositoryException(e));
          }
        }

        // Overridden so a block is forwarded in one call; FilterOutputStream's default writes it
        // byte by byte.
        public void write(byte[] b, int off, int len) throws IOException
        {
          try {
            this.out.write(b, off, len);
          }
          catch (RepositoryIOException e) {
            throw new DataIOException(new DataDocumentRepositoryException(e));
          }
        }

        public void flush() throws IOException
        {
          try {
            this.out.flush();
          } catch (RepositoryIOException e) {
            throw new DataIOException(new DataDocumentRepositoryException(e));
          }
        }

        public void close() throws IOException
        {
          if (this.closed)
            return;
          try {
            this.out.flush();

            this.out.close();
          } catch (RepositoryIOException e) {
            throw new DataIOException(new DataDocumentRepositoryException(e));
          }
          try
          {
            String filePath = RepositoryStore.makePath(document);

            // The contents object gets its path before the record is written.
            fileContents.setFilePath(filePath);

            RepositoryStore.this.insertRecord(fileId, uuid, fileSize, filePath);

            this.closed = true; } catch (DataException e) {
            throw new DataIOException(e); } finally {
            if (!this.closed)
              try { document.delete(); } catch (Throwable x) {
              }
          } }
      };
    } catch (RepositoryException e) {
      // Creation failures are wrapped, because this method can only throw IOException.
      throw new DataIOException(new DataDocumentRepositoryException(e));
    }
  }

  public InputStream selectContents(ActiveFileContents fileContents)
    throws IOException
  {
    return selectContents(getDocumentId(fileContents));
  }

  InputStream selectContents(FileDAO file)
    throws Exception
  {
    return selectContents(getDocumentId(file.getPath()));
  }

  public InputStream selectArchivedContents(ArchivedFileContents fileContents)
    throws IOException
  {
    return selectContents(getDocumentId(fileContents));
  }

  /**
   * Each public selectContents variant ends here after stripping the prefix from the stored path.
   * A missing document is reported as FileNotFoundException, and any other repository error as
   * DataIOException.
   */
  private InputStream selectContents(String documentId)
    throws IOException
  {
    try
    {
      return this.repository.openInputStream(documentId);
    } catch (RepositoryException e) {
      if (e.getError() == RepositoryErrors.DOCUMENT_NOT_FOUND)
        throw new FileNotFoundException(e.getMessage());
      throw new DataIOException(new DataDocumentRepositoryException(e));
    }
  }

  public void deleteFile(ActiveFileContents fileContents)
    throws IOException
  {
    // The record is removed before the document. A document that is already gone counts as
    // deleted, so the record deletion still stands.
    deleteRecord(fileContents);
    try
    {
      this.repository.deleteDocument(getDocumentId(fileContents));
    } catch (RepositoryException e) {
      if (e.getError() != RepositoryErrors.DOCUMENT_NOT_FOUND)
        throw new DataIOException(new DataDocumentRepositoryException(e));
    }
  }

  public boolean updatePropertyValue(final DbFile dbFile, final FileValueDAO fileValueDAO)
    throws DataException
  {
    // A one-element array lets the anonymous operation and its listener share the result.
    final boolean[] updated = { false };
    new ContentOperation() {
      private String oldPath = null;

      protected Object execute(Object arguments) throws Exception {
        FileDAO fileDAO = (FileDAO)fileValueDAO.getValue();
        if (fileDAO != null) {
          // The old path is captured before the superclass replaces the value, because afterwards
          // it can no longer be read.
          this.oldPath = fileDAO.getPath();
        }
        getTransaction().addListener(new TransactionListener() {
          public void transactionCommitting() throws Exception {
          }

          public void transactionEnded(boolean committed) throws Exception {
            // The old document is deleted only after a committed transaction in which the update
            // reported a change and an old file existed. A rollback keeps the old document.
            if ((committed) && (updated[0]) && (oldPath != null))
              repository.deleteDocument(RepositoryStore.getDocumentId(oldPath));
          }
        });
        // The listener is registered before this call, but it reads updated[0] only when the
        // transaction ends, and by then it holds this result.
        updated[0] = RepositoryStore.super.updatePropertyValue(dbFile, fileValueDAO);

        return null;
      }
    }
    .run(null);

    return updated[0];
  }

  public FileDAOA insertArchivedPropertyValue(final FileDAO active)
    throws Exception
  {
    return (FileDAOA)new ContentOperation() {
      private ArchivedDocument archivedDocument;

      protected Object execute(Object arguments) throws Exception { int fileId = active.getId();
        try {
          // An archived record with the active file's id is returned as it is, so archiving the
          // same file twice creates no second document.
          return FileDAOA.get(this.pm, fileId);
        } catch (JDOObjectNotFoundException e) {
          getTransaction().addListener(new TransactionListener() {
            public void transactionCommitting() throws Exception {
            }

            public void transactionEnded(boolean committed) throws Exception
            {
              // On rollback, the archived document created below is deleted. The null check covers
              // a failure before any document existed.
              if ((!committed) && (archivedDocument != null))
                archivedDocument.delete();
            }
          });
          String filePath = active.getPath();

          Files files = Files.getInstance();
          FileStore activeStore = files.getStoreFromPath(filePath);
          // When the active file is in this store, the repository archives it by id. Otherwise its
          // bytes are read from its own store and copied into a new archived document of the given
          // size.
          if (activeStore == RepositoryStore.this) {
            String activeId = RepositoryStore.getDocumentId(filePath);

            this.archivedDocument = RepositoryStore.this.repository.archiveDocument(activeId);
          } else {
            this.archivedDocument = RepositoryStore.this.repository.createArchivedDocument();

            long fileSize = active.getSize();

            InputStream is = activeStore.selectContents(active);
            try {
              this.archivedDocument.setContents(is, fileSize);
            } finally {
              is.close();
            }
          }
          String archivedPath = RepositoryStore.makePath(this.archivedDocument);

          // The archived record reuses the active file's id, which is the key the lookup above
          // searches on.
          FileDAOA archived = new FileDAOA(fileId);
          archived.persist(this.pm);

          archived.setActive(active, archivedPath, null);

          return archived;
        } }

    }
    .run(null);
  }

  protected void deleteActiveFiles(Collection ids)
    throws Exception
  {
    // The whole collection goes to the repository in a single batch call, and the archived variant
    // below does the same.
    this.repository.deleteDocuments(new CollectionIterator(ids));
  }

  protected void deleteArchivedFiles(Collection ids)
    throws Exception
  {
    this.repository.deleteDocuments(new CollectionIterator(ids));
  }

  protected Object getActivePathId(String activePath)
  {
    // Turns a path into its document id, so "dr:abc" becomes "abc".
    return getDocumentId(activePath);
  }

  protected Object getArchivedPathId(String archivedPath) {
    return getDocumentId(archivedPath);
  }

  protected String getPathPrefix()
  {
    // This is "dr" without the colon, unlike PATH_PREFIX.
    return "dr";
  }

  public void synchronizeDocuments() throws RepositoryException, DataException {
    try {
      // The timestamp is read once, before the database work starts.
      long timestamp = this.repository.getSynchronizeTimestamp();
      new ContentOperation() {
        protected Object execute(Object arguments) throws Exception {
          Connection connection = null;
          try {
            connection = DAOHelper.getConnection(this.pm.getPersistenceManagerFactory());
            Statement statement = connection.createStatement();
            final PathIterators pathIterators = new PathIterators(RepositoryStore.this, statement);
            // The first path is fetched ahead of time, so the adapter below can answer hasNext
            // without touching SQL.
            final String first = pathIterators.hasNext() ? pathIterators.next() : null;

            RepositoryIterator iterator = new RepositoryIterator() {
              private String next = first;

              public boolean hasNext() {
                return this.next != null;
              }

              public Object next() throws RepositoryException {
                if (this.next == null)
                  throw new NoSuchElementException();
                // Paths are handed over as document ids. The adapter then advances the shared
                // PathIterators, wrapping SQL errors as RepositoryException, because
                // RepositoryIterator allows only that exception.
                String id = RepositoryStore.getDocumentId(this.next);
                try {
                  if (pathIterators.hasNext())
                    this.next = pathIterators.next();
                  else
                    this.next = null;
                }
                catch (Throwable t) {
                  throw new RepositoryException(t);
                }
                return id;
              }

              public void close()
              {
              }
            };
            iterator = RepositoryStore.this.repository.synchronizeDocuments(timestamp, iterator);

            while (iterator.hasNext()) {
              // Each returned id is turned back into its "dr:" path and encoded for the query.
              // Only PCSFILES is searched, so an id that matches only an archived path deletes
              // nothing.
              String path = Fields.encodeName(RepositoryStore.makePath(iterator.next().toString()));

              ResultSet result = statement.executeQuery("SELECT ITEMID, FILEID FROM PCSFILES WHERE FILEPATH = " + path);

              if (result.next()) {
                // Column 2 is FILEID. The record is loaded even if it is marked deleted, and then
                // deleted through the DAO.
                int fileId = result.getInt(2);

                FileDAO fileDAO = FileDAO.get(this.pm, fileId);
                fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
                fileDAO.delete();
              }
              result.close();
            }
            iterator.close();

            statement.close();

            // This connection comes straight from the persistence manager factory, so its work is
            // committed here explicitly, before it is closed.
            connection.commit();

            return null;
          } finally {
            connection.close();
          }
        }
      }
      .run(null);
    }
    catch (Throwable t) {
      throw t;
    }
  }

  /**
   * Writes the stream into a new document and returns its path, without closing the stream. The
   * old document stays in place until activeContentsReloaded.
   */
  public String reloadActiveContents(ActiveFileContents fileContents, InputStream is)
    throws IOException, DataException
  {
    try
    {
      ActiveDocument document = this.repository.createActiveDocument();
      document.setContents(is, fileContents.getFileSize());
      return makePath(document);
    } catch (RepositoryException e) {
      throw new DataDocumentRepositoryException(e);
    }
  }

  /**
   * Works like reloadActiveContents, but creates an archived document.
   */
  public String reloadArchivedContents(ArchivedFileContents fileContents, InputStream is)
    throws IOException, DataException
  {
    try
    {
      ArchivedDocument document = this.repository.createArchivedDocument();
      document.setContents(is, fileContents.getFileSize());
      return makePath(document);
    } catch (RepositoryException e) {
      throw new DataDocumentRepositoryException(e);
    }
  }

  /**
   * Deletes the document named by the contents' current path. A document that is already missing
   * is accepted.
   */
  public void activeContentsReloaded(ActiveFileContents fileContents)
    throws DataException
  {
    try
    {
      this.repository.deleteDocument(getDocumentId(fileContents));
    } catch (RepositoryException e) {
      if (e.getError() != RepositoryErrors.DOCUMENT_NOT_FOUND)
        throw new DataDocumentRepositoryException(e);
    }
  }

  public void archivedContentsReloaded(ArchivedFileContents fileContents)
    throws DataException
  {
    try
    {
      this.repository.deleteDocument(getDocumentId(fileContents));
    } catch (RepositoryException e) {
      if (e.getError() != RepositoryErrors.DOCUMENT_NOT_FOUND)
        throw new DataDocumentRepositoryException(e);
    }
  }

  public boolean testExistence(FileContents fileContents)
    throws DataException
  {
    try
    {
      // getDocument serves only as a probe: success means the document exists, not-found gives
      // false, and any other error is thrown.
      this.repository.getDocument(getDocumentId(fileContents));
      return true;
    } catch (RepositoryException e) {
      if (e.getError() == RepositoryErrors.DOCUMENT_NOT_FOUND)
        return false;
      throw new DataDocumentRepositoryException(e);
    }
  }

  public String getActiveLocation()
  {
    // Active and archived contents live in the same repository, so both locations return the same
    // label.
    return "document-repository";
  }

  public String getArchivedLocation()
  {
    return "document-repository";
  }

  private static String makePath(RepositoryDocument document) {
    return makePath(document.getId());
  }

  private static String makePath(String id) {
    return PATH_PREFIX + id;
  }

  private static String getDocumentId(FileContents fileContents) {
    // The prefix length is removed without checking it, so the path must begin with "dr:". For
    // example, "dr:abc" gives "abc".
    return fileContents.getFilePath().substring(PATH_PREFIX.length());
  }

  private static String getDocumentId(String filePath) {
    return filePath.substring(PATH_PREFIX.length());
  }
}
