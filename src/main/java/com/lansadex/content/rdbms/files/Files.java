package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFileIOException;
import com.lansadex.content.rdbms.RdbmsFileContents;
import com.lansadex.content.rdbms.dao.DAOInitialize;
import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.impl.ContentOperation;
import com.lansadex.content.rdbms.impl.RdbmsSysprop;
import com.lansadex.util.DataBytes;
import com.lansadex.util.DataSource;
import com.lansadex.util.StringSink;
import com.lansadex.util.StringSource;
import com.lansadex.util.file.TempFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages stores of all kinds.
 */
public class Files
{
	private static Files			instance			= null;

	private DatabaseStore			databaseStore		= null;
	private FileSystemStore			fileSystemStore		= null;
	private RepositoryStore			repositoryStore		= null;

	private FileStore[]				allStores			= null;

	private FileStore				activeStore			= null;
	private FileStore				archivedStore		= null;

	// file paths
	private static String			homePath			= null;
	private static String			activePath			= null;
	private static String			archivedPath		= null;
	private static String			tempPath			= null;
	private static File				tempPathFile		= null;

	public static final String		TEMP_FILE_PREFIX	= "cnt";
	public static final String		TEMP_FILE_SUFFIX	= ".tmp";

	/* Logger for this class */
	private static final Log log = LogFactory.getLog(Files.filesClass == null ? Files.filesClass = loadClass("com.lansadex.content.rdbms.files.Files") : Files.filesClass);

	// static convenience variables
	static Class	filesClass;
	static Class	fileDAOClass;
	static Class	fileDAOAClass;

	/** singleton pattern factory **/
	public static synchronized Files getInstance() throws DataException
	{
		// Lazy creation under the class lock. initialize() runs only on the first call, or
		// again after reset() clears the instance.
		if (instance == null)
		{
			Files files = new Files();
			files.initialize();
			instance = files;
		}
		return instance;
	}

	/** singleton pattern constructor **/
	private Files()
	{
		// do nothing
	}

	/**
	 * initialize all files
	 */
	private void initialize() throws DataException
	{
		// Runs inside a ContentOperation so the query and deletes share its persistence manager.
		// Stale temp files are removed before the stores initialize.
		new ContentOperation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				// delete temporary files (if any)
				deleteTempFiles();

				// initialize each file type
				FileStore[] stores = getAllStores();
				for (int i = 0; i < stores.length; i++)
					stores[i].initialize();

				// delete any FileDAOs where itemId = -1
				Query query = pm.newQuery(fileDAOClass == null ? fileDAOClass = loadClass("com.lansadex.content.rdbms.dao.FileDAO") : fileDAOClass, "value.itemId == -1");
				Collection results = (Collection) query.execute();
				pm.deletePersistentAll(results);

				return null;
			}
		}.run(null);
	}

	/**
	 * flush all stores
	 */
	public void flush() throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].flush();
	}

	/**
	 * delete the underlying persistent storage for all files
	 */
	public void deleteSchema() throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deleteSchema(this);
		deleteTempFiles();
	}

	/**
	 * test main
	 */
	public static void main(String[] args)
	{
		try
		{
			// create instance
			if (instance == null)
				getInstance();

			// test default and actual paths
			log.info(getDefaultHomePath());
			log.info(getHomePath());
			log.info(getActivePath());
			log.info(getArchivedPath());
			log.info(getTempPath());

			// test store locations
			FileStore[] stores = instance.getAllStores();
			for (int i = 0; i < stores.length; i++)
			{
				log.info("store[" + i + "].active.location=" + stores[i].getActiveLocation());
				log.info("store[" + i + "].archived.location=" + stores[i].getArchivedLocation());
			}
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}

	/**
	 * creates a temporary file
	 */
	public TempFile createTempFile() throws DataException
	{
		try
		{
			// Temp files use the shared prefix and suffix so that deleteTempFiles can find and
			// remove any left behind.
			return new TempContentFile(File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, getTempPathFile()));
		}
		catch (IOException ioe)
		{
			throw new DataFileIOException(ioe);
		}
	}

	/**
	 * create active file contents
	 */
	public ActiveFileContents createFileContents(FileDAO file) throws DataException
	{
		return new ActiveFileContents(getStoreFromPath(file.getPath()), file.getId(), file.getUuid(), file.getSize(), file.getPath(), file.getValue().getItemId(), file.getValue().getPropertyId());
	}

	/**
	 * create archived file contents
	 */
	public ArchivedFileContents createArchivedFileContents(FileDAOA file) throws DataException
	{
		return new ArchivedFileContents(getStoreFromPath(file.getPath()), file.getId(), file.getUuid(), file.getSize(), file.getPath());
	}

	/**
	 * deletes files for a specific content item
	 */
	public void deleteContentItemFiles(int itemId) throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deleteContentItemFiles(itemId);
	}

	/**
	 * deletes archived files for a specific version of a content item
	 */
	public void deleteArchivedContentItemFiles(int itemId, int version) throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deleteArchivedContentItemFiles(itemId, version);
	}

	/**
	 * deletes a specific file from all stores
	 */
	public void deleteFile(int fileId) throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deleteFile(fileId);
	}

	/**
	 * deletes files for a specific property type
	 */
	public void deletePropertyTypeFiles(int propertyId) throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deletePropertyTypeFiles(propertyId);
	}

	/**
	 * deletes files for a specific content type
	 */
	public void deleteContentTypeFiles(int typeId) throws DataException
	{
		FileStore[] stores = getAllStores();
		for (int i = 0; i < stores.length; i++)
			stores[i].deleteContentTypeFiles(typeId);
	}

	/**
	 * get the FileStore associated with a FileDAO path
	 */
	FileStore getStoreFromPath(String path) throws DataException
	{
		// A null path means the contents are stored in the database. A path with the repository
		// prefix belongs to the repository store. Any other path is treated as a file-system path.
		// The store found this way must be enabled, or the getter throws.
		if (path == null)
			return getDatabaseStore();
		else if (path.startsWith(RepositoryStore.PATH_PREFIX))
			return getRepositoryStore();
		else
			return getFileSystemStore();
	}

	/**
	 * get the active FileStore
	 */
	public FileStore getActiveStore() throws DataException
	{
		if (activeStore == null)
		{
			activeStore = getFileStore("active");
		}
		return activeStore;
	}

	/**
	 * get the archived FileStore
	 */
	public FileStore getArchivedStore() throws DataException
	{
		if (archivedStore == null)
		{
			archivedStore = getFileStore("archived");
		}
		return archivedStore;
	}

	/**
	 * get the FileStore configured for a type (active or archived)
	 */
	private FileStore getFileStore(String type) throws DataException
	{
		// without a location, check to see if backcompat flag is informing
		// us that the store is in the db.
		String location = getLocation(type);
		// When no location is configured, the legacy "files.<type>.database=true" flag selects the
		// database store. Otherwise the document repository is the default.
		if (location == null)
		{
			if (getDatabaseFlag(type))
				return getDatabaseStore();
			else
				return getRepositoryStore();
		}
		else if (location.equals("document-repository"))
		{
			return getRepositoryStore();
		}
		else if (location.equals("file-system"))
		{
			return getFileSystemStore();
		}
		else if (location.equals("database"))
		{
			return getDatabaseStore();
		}
		else
		{
			throw new DataDatabaseException("Illegal value for files." + type + ".location: " + location);
		}
	}

	/**
	 * get the database store
	 */
	public DatabaseStore getDatabaseStore() throws DataException
	{
		if (databaseStore == null)
		{
			if (!isLocationEnabled("database"))
				throw new DataDatabaseException("Database file store is disabled");
			databaseStore = new DatabaseStore();
		}
		return databaseStore;
	}

	/**
	 * get the file system store
	 */
	public FileSystemStore getFileSystemStore() throws DataException
	{
		if (fileSystemStore == null)
		{
			if (!isLocationEnabled("file-system"))
				throw new DataDatabaseException("File system file store is disabled");
			fileSystemStore = new FileSystemStore();
		}
		return fileSystemStore;
	}

	/**
	 * get the repository store
	 */
	public RepositoryStore getRepositoryStore() throws DataException
	{
		if (repositoryStore == null)
		{
			if (!isLocationEnabled("document-repository"))
				throw new DataDatabaseException("Document repository file store is disabled");
			repositoryStore = new RepositoryStore();
		}
		return repositoryStore;
	}

	/**
	 * get all enabled stores
	 */
	public FileStore[] getAllStores() throws DataException
	{
		// The order is repository, file system, then database. It is built once and cached until
		// reset(). Every bulk operation (flush, delete, initialize) runs over these stores in this
		// order.
		if (allStores == null)
		{
			List stores = new ArrayList();
			if (isLocationEnabled("document-repository"))
			{
				log.debug("system uses document respository store");
				stores.add(getRepositoryStore());
			}
			if (isLocationEnabled("file-system"))
			{
				log.debug("system uses file store");
				stores.add(getFileSystemStore());
			}
			if (isLocationEnabled("database"))
			{
				log.debug("system uses database store");
				stores.add(getDatabaseStore());
			}
			allStores = new FileStore[stores.size()];
			stores.toArray(allStores);
		}
		return allStores;
	}

	/**
	 * clear cached values
	 */
	public void reset()
	{
		// Clears the static paths as well as the instance, so the next getInstance() and path
		// getters read the configuration again.
		instance = null;
		databaseStore = null;
		fileSystemStore = null;
		repositoryStore = null;
		allStores = null;
		activeStore = null;
		archivedStore = null;
		homePath = null;
		activePath = null;
		archivedPath = null;
		tempPath = null;
		tempPathFile = null;
	}

	/**
	 * checks that a file store location is enabled (default) or disabled
	 */
	private boolean isLocationEnabled(String location) throws DataException
	{
		// A store is enabled unless its property is exactly "false", ignoring case and surrounding
		// whitespace. A missing property counts as enabled.
		String enabled = RdbmsSysprop.get("files." + location + ".enabled", "");
		return (enabled == null ? true : enabled.trim().compareToIgnoreCase("false") != 0);
	}

	/**
	 * gets the configured location in lower case, or null if not set
	 */
	private String getLocation(String type) throws DataException
	{
		String location = RdbmsSysprop.get("files." + type + ".location", "");
		if (location == null)
			return null;
		location = location.trim();
		// Blank values are treated as unset. Other values are lowercased so the location names
		// compare without regard to case.
		return (location.length() == 0 ? null : location.toLowerCase());
	}

	/**
	 * check for the legacy location database setting *.database=true
	 */
	private boolean getDatabaseFlag(String type) throws DataException
	{
		String location = RdbmsSysprop.get("files." + type + ".database", "");
		return (location != null && location.trim().compareToIgnoreCase("true") == 0);
	}

	/**
	 * gets the files home path
	 */
	public static String getHomePath() throws DataException
	{
		// Once cached, the home path is reused. A blank property is not cached and falls back to
		// the default home path on every call.
		if (homePath != null)
			return homePath;

		String homeProp = RdbmsSysprop.get("files.home.path", "");
		String home = homeProp;
		if (home != null)
			home = home.trim();
		if (home == null || home.length() == 0)
		{
			// if nothing specified, then we use the default home path
			return getDefaultHomePath();
		}

		// change separator
		home = home.replace('/', File.separatorChar);
		home = home.replace('\\', File.separatorChar);

		// get absolute path
		home = new File(home).getAbsolutePath();
		if (home == null || home.length() == 0)
		{
			throw new RuntimeException("Illegal files home path: " + homeProp);
		}

		// append trailing path separator
		if (home.charAt(home.length() - 1) != File.separatorChar)
			home += File.separatorChar;

		// store value
		homePath = home;

		return homePath;
	}

	/**
	 * gets default path (files home)
	 */
	public static String getDefaultHomePath() throws DataException
	{
		String homeProp = ContentSystem.getPropertyFilesLocation();
		String home = homeProp;
		if (home != null)
			home = home.trim();
		if (home == null || home.length() == 0)
			home = ".";

		// change separator
		home = home.replace('/', File.separatorChar);
		home = home.replace('\\', File.separatorChar);

		// get absolute path
		home = new File(home).getAbsolutePath();
		if (home == null || home.length() == 0)
		{
			throw new RuntimeException("Illegal property file path: " + homeProp);
		}

		// go up to three levels to a parent path
		for (int i = 0; i < 3; i++)
		{
			String parent = new File(home).getParent();
			if (parent == null || parent.length() == 0)
				break;
			home = parent;
		}

		// append trailing path separator
		if (home.charAt(home.length() - 1) != File.separatorChar)
			home += File.separatorChar;

		return home;
	}

	/**
	 * gets path of active files
	 */
	public static String getActivePath() throws DataException
	{
		if (activePath == null)
		{
			activePath = getPath("files.active.path", "Files/Active");
			validatePath(activePath);
		}
		return activePath;
	}

	/**
	 * gets path of archived files
	 */
	public static String getArchivedPath() throws DataException
	{
		if (archivedPath == null)
		{
			archivedPath = getPath("files.archived.path", "Files/Archived");
			validatePath(archivedPath);
		}
		return archivedPath;
	}

	/**
	 * gets path of temporary files
	 */
	public static String getTempPath() throws DataException
	{
		if (tempPath == null)
		{
			tempPath = getPath("files.temp.path", "Files/Temp");
			validatePath(tempPath);
		}
		return tempPath;
	}

	/**
	 * gets temp file path -- caches temp file for efficiency
	 */
	public static File getTempPathFile() throws DataException
	{
		if (tempPathFile == null)
			tempPathFile = new File(getTempPath());
		return tempPathFile;
	}

	/**
	 * gets file path
	 */
	private static String getPath(String key, String value) throws DataException
	{
		String prop = RdbmsSysprop.get(key, value);
		String path = prop;
		if (path != null)
			path = path.trim();
		if (path == null || path.length() == 0)
			path = value;
		path = path.replace('/', File.separatorChar);
		path = path.replace('\\', File.separatorChar);

		// its an absolute path
		if (path.charAt(0) == File.separatorChar || path.indexOf(':') != -1)
		{
			path = new File(path).getAbsolutePath();
		}

		if (path == null || path.length() == 0)
		{
			throw new DataDatabaseException("Illegal value for " + key + ": " + prop);
		}

		// its a relative path (append to home path)
		if (path.charAt(0) != File.separatorChar && path.indexOf(':') == -1)
		{
			path = getHomePath() + path;
		}

		// append trailing path separator
		if (path.charAt(path.length() - 1) != File.separatorChar)
			path += File.separatorChar;

		return path;
	}

	/**
	 * creates directory and ensures that we can write there
	 */
	private static void validatePath(String path) throws DataException
	{
		File pathFile = new File(path);
		pathFile.mkdirs();
		try
		{
			String testString = "Test string.";
			TempFile tempFile = new TempFile(File.createTempFile(TEMP_FILE_PREFIX,
					TEMP_FILE_SUFFIX, pathFile));
			DataBytes.copy(new StringSource(testString), tempFile);
			
			StringSink stringSink = new StringSink();
			DataBytes.copy(tempFile, stringSink);
			if (!stringSink.toString().equals(testString))
				throw new IOException();
			if (!tempFile.getFile().delete())
				throw new IOException();
		}
		catch (IOException ioe)
		{
			throw new DataDatabaseException("Unable to access \"" + path + "\"");
		}
	}

	/**
	 * deletes any temporary files
	 */
	private static void deleteTempFiles() throws DataException
	{
		// The match ignores case and uses the same prefix and suffix as createTempFile, so only
		// files this class created in the temp directory are removed.
		FilenameFilter filter = new FilenameFilter()
		{
			private final String	prefix	= TEMP_FILE_PREFIX.toLowerCase();
			private final String	suffix	= TEMP_FILE_SUFFIX.toLowerCase();

			public boolean accept(File dir, String name)
			{
				name = name.toLowerCase();
				return name.startsWith(prefix) && name.endsWith(suffix);
			}
		};

		// first delete all temp files
		File path = getTempPathFile();
		File[] files = path.listFiles(filter);
		for (int i = 0; i < files.length; i++)
			files[i].delete();

		// then work up the temp path structure deleting all empty directories
		while ((path = path.getParentFile()) != null && path.delete())
		{
			// do nothing
		}
	}

	/**
	 * forces a complete reload of the active and archived files
	 */
	public void reloadFiles() throws DataException
	{
		log.info("Reloading files...");

		// active files
		new ContentOperation()
		{
			protected Object execute(Object arguments) throws Exception
			{
				int active = 0;

				// Files already held by the active store are skipped. Every other file is copied
				// through a temp file into the active store, and then its stored path is updated.
				FileStore activeStore = getActiveStore();

				Query query = pm.newQuery(fileDAOClass == null ? fileDAOClass = loadClass("com.lansadex.content.rdbms.dao.FileDAO") : fileDAOClass);
				Collection results = (Collection) query.execute();
				Iterator fileIt = results.iterator();
				while (fileIt.hasNext())
				{
					FileDAO fileDAO = (FileDAO) fileIt.next();
					if (fileDAO.isDeleted())
						continue;

					// Loads with DONT_CHECK_MARKED_DELETED. Deleted files and files whose value is
					// missing or deleted are skipped above and below.
					fileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
					if (fileDAO.getValue() == null || fileDAO.getValue().isDeleted())
						continue;

					if (log.isDebugEnabled())
						log.debug("reloading fileDAO = " + fileDAO);

					// extract data
					int fileId = fileDAO.getId();
					String uuid = fileDAO.getUuid();
					int size = fileDAO.getSize();
					String path = fileDAO.getPath();
					int itemId = fileDAO.getValue().getItemId();
					int propertyId = fileDAO.getValue().getPropertyId();

					// if already active, no need to reload
					FileStore store = getStoreFromPath(path);
					if (store == activeStore)
						continue;

					// first copy the contents to a temp file, then
					// reload them from there into the active store
					ActiveFileContents activeContents = new ActiveFileContents(
							store, fileId, uuid, size, path, itemId,
									propertyId);
					try
					{
						TempFile temp = createTempFile();
						DataBytes.copy(activeContents, temp);
						InputStream is = temp.openInputStream();
						String updatedPath = activeStore.reloadActiveContents(activeContents,
								is);
						is.close();
						temp.deleteFile();

						// store updated file path in database and notify
						// the previous store, its contents have been reloaded
						try
						{
							// The DAO is re-fetched by id because the row may have been deleted
							// while its contents were being copied. A missing row or a deleted
							// flag leaves the path alone.
							FileDAO tempFileDAO = FileDAO.get(pm, fileId);
							if (!tempFileDAO.isDeleted())
							{
								tempFileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
								tempFileDAO.setPath(updatedPath);
							}
						}
						catch (JDOObjectNotFoundException e)
						{
							// it was deleted, no need to update it
						}
						// Tells the previous store only after the new path has been set, so the
						// old store sees the reload after the database points at the new location.
						store.activeContentsReloaded(activeContents);

						// report progress
						if (log.isInfoEnabled())
						{
							// The count only advances while info logging is enabled, so the totals
							// logged are informational only.
							active++;
							if (active % 100 == 0)
								log.info(active + " active files reloaded...");
						}
					}
					catch (Throwable t)
					{
						log.error("Error reloading " + activeContents + " => ", t);
					}
				}

				if (log.isInfoEnabled())
					log.info(active + " active file(s) reloaded...");

				// archived files
				int archived = 0;

				// Same procedure as for active files, but using FileDAOA rows and the archived
				// store. No value or item checks are made here.
				FileStore archivedStore = getArchivedStore();

				query = pm.newQuery(fileDAOAClass == null ? fileDAOAClass = loadClass("com.lansadex.content.rdbms.dao.FileDAOA") : fileDAOAClass);
				results = (Collection) query.execute();
				Iterator archivedFileIt = results.iterator();
				while (archivedFileIt.hasNext())
				{
					FileDAOA fileDAO = (FileDAOA) archivedFileIt.next();
					if (fileDAO.isDeleted())
						continue;

					// extract data
					int fileId = fileDAO.getId();
					String uuid = fileDAO.getUuid();
					int size = fileDAO.getSize();
					String path = fileDAO.getPath();

					// if already in the archived store, no need to reload
					FileStore store = getStoreFromPath(path);
					if (store == archivedStore)
						continue;

					// first copy the contents to a temp file, then
					// reload them from there into the archived store
					ArchivedFileContents archivedContents = new ArchivedFileContents(
							store, fileId, uuid, size, path);
					try
					{
						TempFile temp = createTempFile();
						DataBytes.copy(archivedContents, temp);
						InputStream is = temp.openInputStream();
						String updatedPath = archivedStore.reloadArchivedContents(
								archivedContents, is);
						is.close();
						temp.deleteFile();

						// store updated file path in database and notify
						// the previous store, its contents have been reloaded
						try
						{
							FileDAOA tempFileDAO = FileDAOA.get(pm, fileId);
							if (!tempFileDAO.isDeleted())
							{
								tempFileDAO.load(DAOInitialize.DONT_CHECK_MARKED_DELETED);
								tempFileDAO.setPath(updatedPath);
							}
						}
						catch (JDOObjectNotFoundException e)
						{
							// it was deleted, no need to update it
						}
						store.archivedContentsReloaded(archivedContents);

						// report progress
						if (log.isInfoEnabled())
						{
							archived++;
							if (archived % 100 == 0)
								log.info(archived + " archived files reloaded...");
						}
					}
					catch (Throwable t)
					{
						log.error("Error reloading " + archivedContents + " => ", t);
					}
				}

				if (log.isInfoEnabled())
					log.info(archived + " archived file(s) reloaded...");

				return null;
			}
		}.run(null);
	}
	
	public RdbmsFileContents insertFileContents(DataSource dataSource) throws DataException
	{
		return getActiveStore().insertContents(dataSource);
	}

	/**
	 * static class loader
	 */
	static Class loadClass(String string)
	{
		try
		{
			// The class name strings resolve the DAO classes lazily, and each result is cached in
			// the static field that calls it. A missing class becomes a NoClassDefFoundError.
			return Class.forName(string);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
