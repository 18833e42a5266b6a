/*
 * Provides the shared database side of a file storage backend, while subclasses implement the byte
 * storage itself through the abstract methods. Contents are written first and then linked to a
 * FileValueDAO through insertPropertyValue or updatePropertyValue. Both check that the contents
 * are fully written, have no open stream and belong to the same item and property. Bulk deletes
 * query file values with a JDOQL filter narrowed to this store's path prefix and turn the matching
 * paths into store-specific ids. A background task then removes those stored files, started only
 * after the surrounding transaction commits. Each database step runs inside a ContentOperation,
 * and the anonymous subclasses use its pm and transaction.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIdNotFoundException;
import com.lansadex.content.data.error.DataIOException;
import com.lansadex.content.rdbms.DbFile;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAOA;
import com.lansadex.content.rdbms.impl.ContentOperation;
import com.lansadex.content.rdbms.impl.RdbmsOperation;
import com.lansadex.content.util.task.ContentTask;
import com.lansadex.content.util.transaction.TransactionListener;
import com.lansadex.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.Query;

public abstract class FileStore {
	
	public abstract void initialize() throws DataException;
	public abstract void deleteSchema(Files files) throws DataException;
	public abstract void flush() throws DataException;
	public abstract RdbmsFileContents insertContents(DataSource source) throws DataException;
	
	/**
	 * Rejects contents that cannot be stored yet: a file id of -1 or a negative size means nothing
	 * was written, and an open output stream means writing is unfinished. A byte count that
	 * differs from the declared size also fails, so contents declared as 100 bytes whose stream
	 * closed after 80 are refused.
	 */
	protected void validateActiveSource(final ActiveFileContents source) {
		if (source.getFileId() == -1) throw new IllegalArgumentException("Source file contents have not been written: " + source);
		if (source.getFileSize() < 0) throw new IllegalArgumentException("Source file contents have not been written: " + source);
		if (source.isWriting()) throw new IllegalArgumentException("An output stream is still open on the source file contents: " + source);
		if (source.getBytesWritten() != source.getFileSize()) throw new IllegalArgumentException("Number of bytes written to the source file content's " + 
			"most recent output stream did not match the expected file size: " + source);
	}
	/**
	 * Creates and persists the FileDAO row in its own ContentOperation. The size is narrowed to
	 * int, so only sizes up to Integer.MAX_VALUE are stored unchanged.
	 */
	protected void insertRecord(final int fileId, final String uuid, final long fileSize, final String filePath) throws DataException {
		new ContentOperation() {
			protected Object execute(final Object arg) throws Exception {
				FileDAO fileDAO = new FileDAO(fileId);
				fileDAO.persist(pm);
				fileDAO.setUuid(uuid);
				fileDAO.setPath(filePath);
				fileDAO.setSize((int) fileSize);
				return null;
			}
		}.run(null);
	}
	public abstract OutputStream insertContents(final ActiveFileContents fileContents, final int fileId, final String uuid, 
		final long fileSize) throws IOException;
	public abstract InputStream selectContents(final ActiveFileContents fileContents) throws IOException;
	abstract InputStream selectContents(final FileDAO fileDAO) throws Exception;
	public abstract InputStream selectArchivedContents(final ArchivedFileContents fileContents) throws IOException;

	public abstract void deleteFile(final ActiveFileContents fileContents) throws IOException;

	/**
	 * Loads the record without the marked-deleted check, so a row already flagged as deleted can
	 * still be found and removed.
	 */
	protected void deleteRecord(final ActiveFileContents fileContents) throws IOException {
		final RdbmsOperation operation = new ContentOperation() {
			protected Object execute(final Object arg) throws Exception {
				ActiveFileContents fileContents = (ActiveFileContents) arg;
				FileDAO fileDAO = FileDAO.get(pm, fileContents.fileId);
				fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
				fileDAO.delete();
				return null;
			}
		};
		try {
			operation.run(fileContents);
		} catch (DataException e) {
			// A database failure is reported as a DataIOException, the form this
			// IOException-declaring method gives its callers.
			throw new DataIOException(e);
		}
	}

	/**
	 * Links written, unowned contents to a property value. The FileDAO is fetched through the
	 * value's own persistence manager so both objects change in the same transaction, and the link
	 * is set in both directions. Recording the owner's item and property lets
	 * validatePropertyValue refuse later reuse of the contents under another item or property.
	 */
	public void insertPropertyValue(final DbFile dbFile, final FileValueDAO valueDAO) throws DataException {
		final ActiveFileContents fileContents = (ActiveFileContents) dbFile.fileContents;
		validatePropertyValue(dbFile, valueDAO);
		if (fileContents.isReading()) throw new IllegalArgumentException("An input stream is still open on the file contents: " + dbFile);
		if (fileContents.hasOwner()) throw new IllegalArgumentException("File contents already has an owner: " + dbFile);
		FileDAO fileDAO = null;
		try {
			fileDAO = FileDAO.get(valueDAO.getPersistenceManager(), fileContents.getFileId());
		} catch (JDOObjectNotFoundException e) {
			// An unknown file id surfaces as DataFileIdNotFoundException carrying that id instead
			// of the JDO exception.
			throw new DataFileIdNotFoundException(fileContents.getFileId());
		}
		fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
		fileDAO.setName(dbFile.fileName);
		valueDAO.setValue(fileDAO);
		fileDAO.setValue(valueDAO);
		fileContents.setOwner(valueDAO.getItemId(), valueDAO.getPropertyId());
	}

	/**
	 * Returns true when the value's link was reset and false when the existing owned link was
	 * kept. With null contents the value is cleared, and with unowned contents it is cleared and
	 * then relinked through insertPropertyValue. With owned contents only the stored name changes,
	 * after checking that the item and property match.
	 */
	public boolean updatePropertyValue(final DbFile dbFile, final FileValueDAO fileValueDAO) throws DataException {
		final ActiveFileContents fileContents = (ActiveFileContents) dbFile.fileContents;
		if (fileContents == null || !fileContents.hasOwner()) {
			fileValueDAO.setValue(null);
			if (fileContents != null) {
				insertPropertyValue(dbFile, fileValueDAO);
			}
			return true;
		} else {
			validatePropertyValue(dbFile, fileValueDAO);
			final FileDAO file = (FileDAO) fileValueDAO.getValue();
			if (file != null && file.isDeleted() == false) {
				final String oldName = file.getName();
				// Null-safe name comparison: old "a.txt" and new "b.txt" updates, old "a.txt" and
				// new null also updates (equals(null) is false), and null to null leaves the name
				// alone.
				if ((oldName == null && dbFile.fileName != null) || (oldName != null && oldName.equals(dbFile.fileName) == false)) {
					file.setName(dbFile.fileName);
				}
			}
			return false;
		}
	}

	/**
	 * Each filter below is a JDOQL predicate over file values with an int parameter named id, and
	 * the prefix predicate is appended to it.
	 */
	public void deleteContentItemFiles(int itemId) throws DataException {
		deleteActiveFiles("itemId == id", itemId);
		deleteArchivedFiles("itemId == id", itemId);
	}
	
	public void deleteContentTypeFiles(int typeId) throws DataException {
        deleteActiveFiles("property.contentType.id == id", typeId);
        deleteArchivedFiles("property.contentType.id == id", typeId);
    }

	/**
	 * Only active files are matched for a property type or a single file id; archived copies are
	 * left as they are.
	 */
	public void deletePropertyTypeFiles(int propertyId) throws DataException {
        deleteActiveFiles("propertyId == id", propertyId);
    }
	
	public void deleteFile(int fileId) throws DataException {
        deleteActiveFiles("file.id == id", fileId);
    } 
	
	public void deleteArchivedContentItemFiles(int itemId, int version) throws DataException {
		deleteArchivedFiles("itemId == id && itemVersion == version", itemId, version);
	}
	
	/**
	 * The path ids are collected before closeAll because the query results are read while building
	 * them. Deletion of the stored files is only registered here and carried out after this
	 * operation commits.
	 */
	protected void deleteActiveFiles(final String filter, final int id) throws DataException {
        new ContentOperation() {
            protected Object execute(final Object args) throws Exception {
                Query query = pm.newQuery(FileValueDAO.class, appendPrefixPredicate(filter));
                query.declareParameters("int id");
                Collection values = (Collection) query.execute(new Integer(id));
                Collection ids = getActivePathIds(values);
                query.closeAll();
                deleteActiveFiles(this, ids);
                return null;
            }
        }.run(null);
    }
    
    protected void deleteArchivedFiles(final String filter, final int id) throws DataException {
        new ContentOperation() {
            protected Object execute(final Object args) throws Exception {
                Query query = pm.newQuery(FileValueDAOA.class, appendPrefixPredicate(filter));
                query.declareParameters("int id");
                Collection values = (Collection) query.execute(new Integer(id));
                Collection ids = getArchivedPathIds(values);
                query.closeAll();
                deleteArchivedFiles(this, ids);
                return null;
            }
        }.run(null);
	}

	protected void deleteArchivedFiles(final String filter, final int id, final int version) throws DataException {
		new ContentOperation() {
			protected Object execute(final Object args) throws Exception {
				Query query = pm.newQuery(FileValueDAOA.class, appendPrefixPredicate(filter));
				query.declareParameters("int id, int version");
				Collection values = (Collection) query.execute(new Integer(id), new Integer(version));
				Collection ids = getArchivedPathIds(values);
				query.closeAll();
				deleteArchivedFiles(this, ids);
				return null;
			}
		}.run(null);
	}
	
	/**
	 * Does nothing for an empty id list. Otherwise files are removed only when the transaction
	 * commits, so a rollback leaves both the rows and the stored bytes in place.
	 */
	private void deleteActiveFiles(final ContentOperation operation, final Collection ids) {
		if (ids.size() > 0) {
			operation.getTransaction().addListener(new TransactionListener() {
				public void transactionCommitting() throws Exception { }
				public void transactionEnded(final boolean committed) throws Exception {
					if (committed) {
						new DeleteActiveFilesTask(ids).start();
					}
				}
			});
		}
	}
    private void deleteArchivedFiles(final ContentOperation operation, final Collection ids) {
        if (ids.size() > 0) {
            operation.getTransaction().addListener(new TransactionListener() {
                public void transactionCommitting() throws Exception { }
                public void transactionEnded(final boolean committed) throws Exception {
                    if (committed) {
                        new DeleteArchivedFilesTask(ids).start();
                    }
                }
            });
        }   
	}
	
	protected abstract void deleteActiveFiles(final Collection ids) throws Exception;
	protected abstract void deleteArchivedFiles(final Collection ids) throws Exception;
	
	/**
	 * Skips values or files already marked deleted and files with no path, and asks the subclass
	 * to map each remaining path to its own id form.
	 */
	private Collection getActivePathIds(final Collection values) throws Exception {
		List ids = new ArrayList();
		for (Iterator i = values.iterator(); i.hasNext(); ) {
			FileValueDAO value = (FileValueDAO) i.next();
			if (value.isDeleted() == false) {
				FileDAO file = (FileDAO) value.getValue();
				if (file != null && file.isDeleted() == false) {
					String path = file.getPath();
					if (path != null) {
						ids.add(getActivePathId(path));
					}
				}
			}
		}
		return ids;
	}
	
	/**
	 * Loads each archived value and its file without the deleted check before reading links.
	 * Values or files already marked deleted are skipped.
	 */
	private Collection getArchivedPathIds(final Collection values) throws Exception {
		List ids = new ArrayList();
		for (Iterator i = values.iterator(); i.hasNext(); ) {
			FileValueDAOA value = (FileValueDAOA) i.next();
			if (value.isDeleted() == false) {
				value.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
				FileDAOA file = (FileDAOA) value.getValue();
				if (file != null && file.isDeleted() == false) {
					file.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
					String path = file.getPath();
					if (path != null) {
						// When versions 1 and 2 share one archived file, its values hold two
						// entries, so deleting version 1 alone keeps the stored file.
						final FileDAOA.Values fileValues = file.getValues();
						// Only remove the stored file when this value is its sole remaining reference.
						if (fileValues.contains(value) && fileValues.size() == 1) {
							ids.add(getArchivedPathId(path));
						}
					}
				}
			}
		}
		return ids;
	}
	
	protected abstract Object getActivePathId(final String path) throws Exception;
	protected abstract Object getArchivedPathId(final String path) throws Exception;
	/**
	 * With no prefix the filter is used as is; with prefix "fs" the result is the filter plus &&
	 * file.path.startsWith("fs:"), so only paths created by this store are matched.
	 */
	private String appendPrefixPredicate(final String filter) {
		String prefix = getPathPrefix();
		if (prefix == null) {
			return filter;
		} else {
			return filter + " && file.path.startsWith(\"" + prefix + ":\")";
		}
	}
	protected abstract String getPathPrefix();
	
    /**
     * Applies the same written-and-closed checks as validateActiveSource. Contents that already
     * have an owner must also match the value's item id and property id, and unowned contents pass
     * those two checks.
     */
    protected void validatePropertyValue(final DbFile dbFile, final FileValueDAO fileValueDAO) {
        final ActiveFileContents fileContents = (ActiveFileContents) dbFile.fileContents;
        if (fileContents.getFileId() == -1) throw new IllegalArgumentException("File contents have not been written: " + dbFile);
        if (fileContents.getFileSize() < 0) throw new IllegalArgumentException("File contents have not been written: " + dbFile);
        if (fileContents.isWriting()) throw new IllegalArgumentException("An output stream is still open on the file contents: " + dbFile);
        if (fileContents.getBytesWritten() != fileContents.getFileSize()) throw new IllegalArgumentException("Number of bytes written to the file " +
        	"content's most recent output stream did not match the expected file size: " + dbFile);
        if (fileContents.hasOwner() && fileContents.getItemId() != fileValueDAO.getItemId()) {
            throw new IllegalArgumentException("File contents belong to another content item: " + dbFile);
        }
        if (fileContents.hasOwner() && fileContents.getPropertyId() != fileValueDAO.getPropertyId()) {
            throw new IllegalArgumentException("File contents belong to another property: " + dbFile);
        }
    }
	
	public abstract FileDAOA insertArchivedPropertyValue(FileDAO fileDAO) throws Exception;
	public abstract String reloadActiveContents(ActiveFileContents fileContents, InputStream source) throws IOException, DataException;
	public abstract String reloadArchivedContents(ArchivedFileContents fileContents, InputStream source) throws IOException, DataException;
	public abstract void activeContentsReloaded(ActiveFileContents fileContents) throws DataException;
	public abstract void archivedContentsReloaded(ArchivedFileContents fileContents) throws DataException;
	public abstract boolean testExistence(FileContents fileContents) throws DataException;
	public abstract String getActiveLocation();
	public abstract String getArchivedLocation();

	/**
	 * Runs archived-file removal for an id list captured when the transaction ended.
	 */
	private final class DeleteArchivedFilesTask extends ContentTask {
		private final Collection ids;
		DeleteArchivedFilesTask(final Collection ids) {
			this.ids = ids;
		}
		protected void execute() throws Throwable {
			deleteArchivedFiles(ids);
		}
	}
	/**
	 * Runs active-file removal for an id list captured when the transaction ended.
	 */
	private final class DeleteActiveFilesTask extends ContentTask {
		private final Collection ids;
		DeleteActiveFilesTask(final Collection ids) {
			this.ids = ids;
		}
		protected void execute() throws Throwable {
			deleteActiveFiles(ids);
		}
	}
}
