package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.SystemDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.impl.ContentOperation;
import com.lansadex.content.rdbms.types.UniqueIds;
import com.lansadex.content.util.transaction.TransactionListener;
import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSource;
import com.lansadex.util.FileSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.jdo.JDOObjectNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps file contents under active and archived folders, with a settings file in each whose
 * signature must match the one recorded in the database.
 */
public class FileSystemStore extends FileStore {

	private static Log log = LogFactory.getLog(FileSystemStore.class);

	// ----- Instance Members -----

	/**
	 * Settings for the active file system store.
	 */
	protected FileSystemFolderSettings activeSettings = null;

	/**
	 * Settings for the archived file system store.
	 */
	protected FileSystemFolderSettings archivedSettings = null;

	protected FileSystemPaths paths = new FileSystemPaths();

	protected FileSystemSigner signer = new FileSystemSigner();

	@Override
	public void initialize() throws DataException {
		try {
			new ContentOperation() {
				@Override
				protected Object execute(Object arguments) throws Exception {
					FileSignatures fileSignatures = selectFileSignatures();

					// Each store's settings are checked against the database signature before
					// anything is written.
					activeSettings = initialize(Files.getActivePath(),
							"active", fileSignatures.active);
					archivedSettings = initialize(Files.getArchivedPath(),
							"archived", fileSignatures.archived);

					// sign the contents, whether known to be current or not
					signStores(true, true);

					// permanently delete any deleted content
					// items that reference a file of any type
					deleteContentItemFiles(-1);

					return null;
				}
			}.run(null);
		} catch (Exception e) {
			throw new DataDatabaseException(e);
		}
	}

	private FileSystemFolderSettings initialize(String path, String type,
			String signature) throws DataException {
		// An empty stored signature is treated the same as none, i.e. a store never signed.
		if (signature != null && signature.length() == 0)
			signature = null;
		FileSystemFolderSettings settings = initializeSettings(path, type,
				signature);

		return settings;
	}

	/**
	 * Initialize and validate the settings of an active or archived store.
	 * 
	 * @param path
	 *            file system store path to initialize
	 * @param type
	 *            type of file store to initialize, such as "active" or
	 *            "archived"
	 * @param existingSignature
	 *            previously generated and committed signature of the file store
	 *            at the given path
	 * @return initialized settings for the file store at the given path
	 * @exception DataException
	 *                if there an invalid store configuration is detected at the
	 *                given path
	 */
	private FileSystemFolderSettings initializeSettings(String path,
			String type, String existingSignature) throws DataException {
		String file = FileSystemFolderSettings.getFile(path).getPath();

		FileSystemFolderSettings settings = FileSystemFolderSettings.read(path);
		// Settings missing while the database holds a signature means the folder was lost or
		// replaced, so startup fails.
		if (settings == null) {
			// settings are missing. Is this bad?
			if (existingSignature != null) {
				throw new DataException("DataFilesSettingsMissing", new String[] {
						file, type, existingSignature });
			} else {
				// no, store hasn't been signed yet (or ever)
				settings = new FileSystemFolderSettings();
				settings.setType(type);
			}
		} else {
			// settings found. Unexpected?
			if (existingSignature == null) {
				throw new DataException("DataFilesSettingsUnexpected", new String[] {
						file, type });
			}
			// validate settings
			if (!settings.getType().equals(type)) {
				throw new DataException("DataFilesTypeWrong", new String[] { file,
						type, settings.getType() });
			}
			// A mismatch shows the folder and database were not signed together.
			if (!settings.getSignature().equals(existingSignature)) {
				throw new DataException("DataFilesSignatureWrong",
						new String[] { file, existingSignature,
								settings.getSignature() });
			}
		}
		return settings;
	}

	/**
	 * Updates the signatures of the file system stores.
	 * 
	 * @param signActive
	 *            true when the active file store requires signing
	 * @param signArchived
	 *            true when the archived file store requires signing
	 */
	public void signStores(boolean signActive, boolean signArchived)
			throws DataException {
		try {
			new ContentOperation() {
				FilesHandle activeFiles = new FilesHandle();

				FilesHandle archivedFiles = new FilesHandle();

				@Override
				protected Object execute(Object arguments) throws Exception {
					String activePath = Files.getActivePath();
					String archivedPath = Files.getArchivedPath();

					getTransaction().addListener(new TransactionListener() {
						@Override
						public void transactionCommitting() throws Exception {
						}

						@Override
						public void transactionEnded(boolean committed)
								throws Exception {
							// Disk changes are undone or finalized only after the database outcome
							// is known, keeping the settings file and the recorded signature in
							// step.
							if (!committed) {
								rollback(activeFiles);
								rollback(archivedFiles);
							} else {
								cleanup(activeFiles);
								cleanup(archivedFiles);
							}
						}
					});

					// Both stores get the same timestamp text when signed in one call.
					String updatedSignature = new Date().toString();
					if (signActive)
						update(activeSettings, activeFiles, activePath,
								updatedSignature);
					if (signArchived)
						update(archivedSettings, archivedFiles, archivedPath,
								updatedSignature);

					// record the current signatures of both stores
					updateFileSignatures(new FileSignatures(activeSettings
							.getSignature(), archivedSettings.getSignature()));

					return null;
				}
			}.run(null);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private void update(FileSystemFolderSettings settings,
			FilesHandle files, String path, String updatedSignature)
			throws DataException {
		try {
			// set the new signature in the settings and write
			// the settings to a temporary file
			settings.setSignature(updatedSignature);

			File pathFile = new File(path);

			pathFile.mkdirs();
			files.file = FileSystemFolderSettings.getFile(path);
			// The temp file is created in the same folder so the later rename stays on one file
			// system.
			files.temp = File.createTempFile("files", ".tmp", pathFile);
			settings.write(files.temp);

			// if the existing settings file exists, rename
			// it to a backup file
			if (files.file.exists()) {
				files.backup = getBackupFile(files.file);
				// Clears a stale backup so the rename below can succeed.
				files.backup.delete();
				if (!files.file.renameTo(files.backup)) {
					throw new DataDatabaseException("Unable to rename \""
							+ files.file + "\" to \"" + files.backup + "\"");
				}
			}

			// rename temporary file to the settings file
			if (!files.temp.renameTo(files.file)) {
				throw new DataDatabaseException("Unable to rename \""
						+ files.temp + "\" to \"" + files.file + "\"");
			}
		} catch (IOException e) {
			throw new DataFileIOException(e);
		}
	}

	private void rollback(FilesHandle files) {
		// reverse the transaction, if possible
		if (files.backup != null && files.backup.exists()) {
			// The new settings file is removed so the backup can be renamed back in its place.
			files.file.delete();
			if (!files.backup.renameTo(files.file)) {
				log.error("Unable to rename \"" + files.backup
								+ "\" back to \"" + files.file + "\"");
			}
		} else if (files.backup == null && files.temp != null
				&& !files.temp.exists()) {
			// No settings file existed before, so the new one is removed.
			files.file.delete();
		}
		if (files.temp != null) {
			// On success the temp file was renamed away, so this delete only affects a leftover
			// temp.
			files.temp.delete();
		}
	}

	private void cleanup(FilesHandle files) {
		// delete any backup on commit end
		if (files.backup != null) {
			// The backup is kept until commit so a rollback can restore it.
			files.backup.delete();
		}
	}

	@Override
	public void flush() throws DataException {
		signer.flush();
	}

	@Override
	public void deleteSchema(Files files) throws DataException {
		FileTreeDeleter driver = new FileTreeDeleter(this);
		driver.run(new File(Files.getActivePath()));
		driver.run(new File(Files.getArchivedPath()));
	}

	public RdbmsFileContents insertContents(DataSource source)
			throws DataException {
		if (source == null) {
			return new ActiveFileContents(this);
		}
		File sourceFile = null;
		File activeFile = null;
		try {
			long fileSize = source.getInputSize();
			if (fileSize < 0L) {
				throw new IllegalArgumentException("Invalid input size: "
						+ fileSize);
			}
			// Sizes must fit in an int; for example 2147483647 bytes is rejected.
			if (fileSize >= Integer.MAX_VALUE) {
				throw new DataException("DataFileTooLarge",
						new String[] { String.valueOf(fileSize) });
			}
			if (source instanceof ActiveFileContents) {
				validateActiveSource((ActiveFileContents) source);
			}
			String filePath = paths.nextActivePath();
			activeFile = makeFile(Files.getActivePath(), filePath);

			// move a temporary source file into place if possible,
			// otherwise copy the source contents
			if (source instanceof TempContentFile) {
				sourceFile = ((TempContentFile) source).getFile();
				// If the rename fails, for example across file systems, the contents are copied
				// instead.
				if (!sourceFile.renameTo(activeFile)) {
					// Nulled so the cleanup below does not try to move the file back.
					sourceFile = null;
				}
			}
			if (sourceFile == null) {
				long bytesRead = DataBytes.copy(source, new FileSink(activeFile));
				// A short or long copy is treated as failure, and the partial file is deleted.
				if (bytesRead != fileSize) {
					throw new DataDatabaseException("Source bytes read "
							+ bytesRead + " did not match expected file size "
							+ fileSize);
				}
			}
			int fileId = UniqueIds.getInstance().nextId();
			String uuid = ContentSystem.generateUUID();
			insertRecord(fileId, uuid, fileSize, filePath);
			// Clearing this marks success, so the finally block keeps the file.
			activeFile = null;
			return new ActiveFileContents(this, fileId, uuid, fileSize,
					filePath);
		} catch (DataIOException e) {
			throw e.getDataException();
		} catch (IOException e) {
			throw new DataFileIOException(e);
		} finally {
			// on failure, restore any moved source file and
			// remove the partially created active file
			if (activeFile != null) {
				if (sourceFile != null) {
					try {
						// A moved temp file goes back where it came from before the active copy is
						// removed.
						activeFile.renameTo(sourceFile);
					} catch (Throwable x) {
						// ignore
					}
				}
				try {
					deleteFile(activeFile);
				} catch (Throwable x) {
					// ignore
				}
			}
		}
	}

	public OutputStream insertContents(ActiveFileContents fileContents,
			int fileId, String uuid, long fileSize) throws IOException {
		if (fileSize >= Integer.MAX_VALUE) {
			throw new IOException("File is too large: " + fileSize);
		}
		File activeFile = null;
		OutputStream output = null;
		try {
			String filePath = paths.nextActivePath();
			activeFile = makeFile(Files.getActivePath(), filePath);
			output = new FileOutputStream(activeFile);
			// The record is written before the caller writes any bytes, so the stored size is the
			// declared one.
			insertRecord(fileId, uuid, fileSize, filePath);
			// On success the caller owns the open stream and must close it.
			activeFile = null;
			fileContents.setFilePath(filePath);
			return output;
		} catch (DataFileIOException e) {
			// Unwraps to the underlying IOException this method declares.
			throw (IOException) e.getCause();
		} catch (DataException e) {
			throw new DataIOException(e);
		} finally {
			// on failure, close and remove the partially created active file
			if (activeFile != null) {
				if (output != null) {
					try {
						output.close();
					} catch (Throwable x) {
						// ignore
					}
				}
				try {
					deleteFile(activeFile);
				} catch (Throwable x) {
					// ignore
				}
			}
		}
	}

	// ----- Retrieval Methods -----

	public InputStream selectContents(ActiveFileContents fileContents)
			throws IOException {
		try {
			return new FileInputStream(getFile(Files.getActivePath(),
					fileContents.getFilePath()));
		} catch (DataException exc) {
			throw new DataIOException(exc);
		}
	}

	InputStream selectContents(FileDAO file) throws Exception {
		return new FileInputStream(getFile(Files.getActivePath(),
				file.getPath()));
	}

	public InputStream selectArchivedContents(
			ArchivedFileContents fileContents) throws IOException {
		try {
			return new FileInputStream(getFile(Files.getArchivedPath(),
					fileContents.getFilePath()));
		} catch (DataException exc) {
			throw new DataIOException(exc);
		}
	}

	public void deleteFile(ActiveFileContents fileContents) throws IOException {
		// The record is removed before the file; if file lookup fails the record is already gone.
		deleteRecord(fileContents);
		try {
			deleteFile(getFile(Files.getActivePath(), fileContents.getFilePath()));
		} catch (DataException exc) {
			throw new DataIOException(exc);
		}
	}

	@Override
	public void insertPropertyValue(final DbFile dbFile,
			final FileValueDAO valueDAO) throws DataException {
		new ContentOperation() {
			@Override
			protected Object execute(Object arguments) throws Exception {
				FileSystemStore.super.insertPropertyValue(dbFile, valueDAO);
				getTransaction().addListener(new TransactionListener() {
					@Override
					public void transactionCommitting() throws Exception {
					}

					@Override
					public void transactionEnded(boolean committed)
							throws Exception {
						// Signing is requested only after commit, so a rolled-back insert never
						// changes the signature.
						if (committed) {
							signer.signActive();
						}
					}
				});
				return null;
			}
		}.run(null);
	}

	@Override
	public boolean updatePropertyValue(final DbFile dbFile,
			final FileValueDAO fileValueDAO) throws DataException {
		final boolean[] updated = { false };
		new ContentOperation() {
			private String oldPath = null;

			@Override
			protected Object execute(Object arguments) throws Exception {
				// delete the old file associated with this property value, do
				// the deletion on transaction commit
				FileDAO fileDAO = (FileDAO) fileValueDAO.getValue();
				// The old path is captured before the update replaces the value.
				if (fileDAO != null) {
					oldPath = fileDAO.getPath();
				}
				updated[0] = FileSystemStore.super.updatePropertyValue(dbFile,
						fileValueDAO);
				getTransaction().addListener(new TransactionListener() {
					@Override
					public void transactionCommitting() throws Exception {
					}

					@Override
					public void transactionEnded(boolean committed)
							throws Exception {
						if (committed && updated[0]) {
							if (oldPath != null) {
								try {
									// The old file is removed only after a committed, actual
									// update, so a rollback keeps it; failures are ignored.
									deleteFile(getFile(Files.getActivePath(),
											oldPath));
								} catch (Throwable t) {
									// ignore
								}
							}
							signer.signActive();
						}
					}
				});
				return null;
			}
		}.run(null);
		return updated[0];
	}

	/**
	 * Returns the archived file for an active file. If none
	 * exists yet, the active file's contents are copied to a
	 * new archived file, which is deleted again if the
	 * transaction doesn't commit.
	 */
	public FileDAOA insertArchivedPropertyValue(final FileDAO active) throws Exception {
	   return (FileDAOA) new ContentOperation() {
	      private File archivedFile;
	      protected Object execute(Object arguments) throws Exception {
	         final int fileId = active.getId();
	         try {
	            // short circuit for existing archived object
	            return FileDAOA.get(pm, fileId);
	         } catch (JDOObjectNotFoundException x) {
	            // FALL THROUGH
	         }
	         // no archived exists, delete any archived file
	         // created here if the transaction is not committed
            getTransaction().addListener(new TransactionListener(){
               public void transactionCommitting() throws Exception {}
               public void transactionEnded(boolean committed) throws Exception {
                  if (!committed) {
                     if (archivedFile != null) {
                        // A rollback removes the copied file so no orphan is left in the archived
                        // folder.
                        deleteFile(archivedFile);
                     }
                  } else {
                     // The archived store is re-signed only after the copy has committed.
                     signer.signArchived();
                  }
               }
            });
	         // copy the active file to a new archived file
            String archivedPath = paths.nextArchivedPath();
            archivedFile = makeFile(Files.getArchivedPath(), archivedPath);
            final int fileSize = active.getSize();
            String filePath = active.getPath();
            Files files = Files.getInstance();
            // The source store is chosen by the path prefix, so the active file may be in another
            // store type.
            FileStore activeStore = files.getStoreFromPath(filePath);
            FileSink archivedSink = new FileSink(archivedFile);
            InputStream is = activeStore.selectContents(active);
            try {
               DataBytes.copy(is, fileSize, archivedSink);
            } finally {
               // The input stream is closed even when the copy fails; the listener then removes
               // the partial archive on rollback.
               is.close();
            }            
            // instantiate the persistent archived file
            FileDAOA archived = new FileDAOA(fileId);
            archived.persist(pm);
            archived.setActive(active, archivedPath, null);
            return archived;
         }
	   }.run(null);
	}

   /**
    * Deletes a collection of active file system files.
    */
   protected void deleteActiveFiles(Collection ids)
      throws Exception
   {
      deleteFiles(ids);
   }

   /**
    * Deletes a collection of archived file system files.
    */
   protected void deleteArchivedFiles(Collection ids)
      throws Exception
   {
      deleteFiles(ids);
   }

   /**
    * Deletes a collection of {@link File File} objects.
    */
   private void deleteFiles(Collection ids)
      throws Exception
   {
      Iterator i = ids.iterator();
      while (i.hasNext()) {
         File file = (File) i.next();
         try {
            deleteFile(file);
         } catch (Throwable t) {
            log.debug("Error deleting file: " + file, t);
         }
      }
   }

	/**
	 * {@inheritDoc}
	 * @return A File relative to the active store.
	 **/
	@Override
	protected Object getActivePathId(String activePath) throws DataException {
		return getFile(Files.getActivePath(), activePath);
	}

	/**
	 * {@inheritDoc}
	 * @return A File relative to the archived store.
	 **/
	@Override
	protected Object getArchivedPathId(String archivedPath)
			throws DataException {
		return getFile(Files.getArchivedPath(), archivedPath);
	}

	@Override
	protected String getPathPrefix() {
		return "fs";
	}

	/**
	 * Gets a file from a folder and a complete DB file path.
	 * 
	 * @param folderPath
	 *            path of the store's file system folder
	 * @param filePath
	 *            complete file path
	 * @return new file system file object
	 */
	private File getFile(String folderPath, String filePath) {
		// Paths are stored as "fs:" plus a slash-separated relative path; for example "fs:D1/F2"
		// becomes D1\F2 on Windows.
		filePath = filePath.substring("fs:".length());
		filePath = filePath.replace('/', File.separatorChar);
		return new File(folderPath, filePath);
	}

	final File getBackupFile(File file) {
		String name = file.getPath();
		// Replaces the text after the last dot with ".bak", so "files.xml" gives "files.bak". A
		// path with no dot makes lastIndexOf return -1 and substring throws.
		return new File(name.substring(0, name.lastIndexOf('.')) + ".bak");
	}

	/**
	 * Makes a directory out of the folder for a file directory path.
	 * Does nothing if the directory already exists.
	 * 
	 * @param folderPath
	 *            path of the store's file system folder
	 * @param filePath
	 *            complete file path whose parent file is the folder to create
	 * @return new file object
	 */
	private File makeFile(String folderPath, String filePath) {
		File file = getFile(folderPath, filePath);
		// create any missing parent directories
		file.getParentFile().mkdirs();
		return file;
	}

	private void deleteFile(File file) {
		file.delete();
		// attempt to delete each parent directory until one
		// directory can't be deleted, e.g. because it isn't empty
		while ((file = file.getParentFile()) != null) {
			if (!file.delete()) {
				break;
			}
		}
	}

	// ----- Consistency Methods -----

	/**
	 * {@inheritDoc}
	 * @return a new active file system store path
	 */
	public String reloadActiveContents(ActiveFileContents fileContents,
			InputStream is) throws IOException, DataException {
		String filePath = paths.nextActivePath();
		File activeFile = makeFile(Files.getActivePath(), filePath);
		// The reloaded copy goes to a fresh path, leaving the old file in place until
		// activeContentsReloaded.
		DataBytes.copy(is, fileContents.getFileSize(), new FileSink(activeFile));

		return filePath;
	}

	/**
	 * {@inheritDoc}
	 * @return a new archived file system store path
	 */
	public String reloadArchivedContents(ArchivedFileContents fileContents,
			InputStream is) throws IOException, DataException {
		String filePath = paths.nextArchivedPath();
		File archivedFile = makeFile(Files.getArchivedPath(), filePath);
		DataBytes.copy(is, fileContents.getFileSize(), new FileSink(
				archivedFile));

		return filePath;
	}

	public void activeContentsReloaded(ActiveFileContents fileContents)
			throws DataException {
		// makeFile may recreate parent folders that deleteFile then removes again if they are
		// empty.
		deleteFile(makeFile(Files.getActivePath(), fileContents.getFilePath()));
	}

	public void archivedContentsReloaded(ArchivedFileContents fileContents)
			throws DataException {
		deleteFile(makeFile(Files.getArchivedPath(), fileContents.getFilePath()));
	}

	/**
	 * {@inheritDoc}
	 * @return true if the file that stores the file contents exists
	 */
	public boolean testExistence(FileContents contents) throws DataException {
		boolean archived = contents instanceof ArchivedFileContents;
		String folderPath = archived ? Files.getArchivedPath()
				: Files.getActivePath();
		String filePath = contents.getFilePath();
		File file = getFile(folderPath, filePath);
		return file.exists();
	}

	/**
	 * Return the location as a string for the active file store.
	 * If the location isn't set, it should return null.
	 */
	public String getActiveLocation() {
		try {
			return Files.getActivePath();
		} catch (DataException x) {
			return null;
		}
	}

	/**
	 * Return the location as a string for the archived file store.
	 * If the location isn't set, it should return null.
	 */
	public String getArchivedLocation() {
		try {
			return Files.getArchivedPath();
		} catch (DataException x) {
			return null;
		}
	}

	/**
	 * Returns the signatures of active and archived file systems.
	 */
   private FileSignatures selectFileSignatures() throws Exception {
      return (FileSignatures) new ContentOperation() {
         protected Object execute(Object argument) throws Exception {
            SystemDAO systemDAO = SystemDAO.get(pm);
            return new FileSignatures(
               systemDAO.getActiveFilesSignature(),
               systemDAO.getArchivedFilesSignature()
            );
         }
      }.run(null);
   }

   /**
    * Updates the signatures of the active and archived file systems.
    */
	private void updateFileSignatures(final FileSignatures signatures) throws Exception {
		new ContentOperation() {
			protected Object execute(Object argument) throws Exception {
				SystemDAO systemDAO = SystemDAO.get(pm);
				systemDAO.setActiveFilesSignature(signatures.active);
				systemDAO.setArchivedFilesSignature(signatures.archived);
				return null;
			}
		}.run(null);
	}

	// ----- Utility Methods -----

	/**
	 * Re-throws a throwable in the context of the caller.
	 * Provides for throwing Error or Exception types,
	 * without declaring them in a throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The unchecked cast lets checked exceptions pass through without wrapping; the return
		// type only lets callers write "throw rethrow(e)".
		throw (T) t;
	}

	// ----- Utility Classes -----

	private static class FileSignatures {
		public String active;
		public String archived;

		public FileSignatures(String active, String archived) {
			this.active = active;
			this.archived = archived;
		}
	}

	class FilesHandle {
		File file = null;

		File temp = null;

		File backup = null;
	}
}
