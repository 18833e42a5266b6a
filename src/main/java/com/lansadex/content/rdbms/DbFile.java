/*
 * Holds a file-valued property, a name plus its stored contents, and moves it between the property
 * value DAOs and the active file store. Writes go through assignToDAO, which sends a new DAO to
 * the store's insert path and an existing one to its update path. Reads build contents from a
 * FileDAO, or from a FileDAOA for archived values. validate checks that the contents are complete
 * before they are saved.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.property.FileValueDAO;
import com.lansadex.content.rdbms.dao.property.FileValueDAOA;
import com.lansadex.content.rdbms.files.ActiveFileContents;
import com.lansadex.content.rdbms.files.FileContents;
import com.lansadex.content.rdbms.files.Files;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbFile
	extends DbObject
{
	/**
	 * The class is loaded by name once and cached in dbFileClass, so later lookups reuse it.
	 */
	private final static Log log =
		LogFactory.getLog(DbFile.dbFileClass == null ? (DbFile.dbFileClass = loadClass("com.lansadex.content.rdbms.DbFile")) : DbFile.dbFileClass)
	;

	public String fileName = null;

	public RdbmsFileContents fileContents = null;

	public DbFile()
	{
	}

	public DbFile(String fileName, RdbmsFileContents fileContents)
	{
		this.fileName = fileName;
		this.fileContents = fileContents;
	}

	public DbFile(DbFile other)
	{
		this.fileName = other.fileName;
		this.fileContents = other.fileContents;
	}

	/**
	 * fileName plays no part in equality: equal contents make equal files, and two null contents
	 * are equal because the reference check succeeds first.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof DbFile))
		{
			return false;
		}
		DbFile other = (DbFile)o;
		if (this.fileContents == other.fileContents)
		{
			return true;
		}
		if (this.fileContents == null)
		{
			return false;
		}
		return this.fileContents.equals(other.fileContents);
	}

	public int hashCode()
	{
		// Hashes the same field that equals compares; null contents give 0.
		return this.fileContents == null ? 0 : this.fileContents.hashCode();
	}

	public void assignToDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		FileValueDAO dao = (FileValueDAO)daoO;
		// A new DAO with null contents is skipped, so nothing is inserted; an existing DAO is
		// always passed on for update, even when the contents are null.
		if (dao.isNew())
		{
			if (this.fileContents != null)
			{
				Files.getInstance().getActiveStore().insertPropertyValue(this, dao);
			}
		}
		else
		{
			Files.getInstance().getActiveStore().updatePropertyValue(this, dao);
		}
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		FileValueDAO dao = (FileValueDAO)daoO;
		FileDAO value = (FileDAO)dao.getValue();
		// A null value leaves the current name and contents unchanged.
		if (value != null)
		{
			this.fileName = value.getName();
			this.fileContents = Files.getInstance().createFileContents(value);
		}
	}

	public void assignFromDAOA(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		FileValueDAOA dao = (FileValueDAOA)daoO;
		FileDAOA value = (FileDAOA)dao.getValue();
		if (value != null)
		{
			this.fileName = value.getName();
			this.fileContents = Files.getInstance().createArchivedFileContents(value);
		}
	}

	public void validate(DbContentItem contentItem, int index)
		throws IllegalArgumentException
	{
		if (this.fileContents == null)
		{
			throw new IllegalArgumentException(
				"fileContents == null: index=" + index + ", contentItem=" + contentItem
			);
		}
		FileContents fc = (FileContents)this.fileContents;
		// A file id of -1 is rejected as invalid, and any negative size counts as unassigned.
		if (fc.getFileId() == -1)
		{
			throw new IllegalArgumentException(
				"Invalid file id: index=" + index + ", contentItem=" + contentItem
			);
		}
		if (fc.getFileSize() < 0)
		{
			throw new IllegalArgumentException(
				"file size is unassigned: index=" + index + ", contentItem=" + contentItem
			);
		}

		// Contents that are being actively written must have their stream closed and exactly the
		// declared size written, e.g. 100 bytes written against a size of 120 fails.
		if (fc instanceof ActiveFileContents)
		{
			ActiveFileContents afc = (ActiveFileContents)fc;
			if (afc.isWriting())
			{
				throw new IllegalArgumentException(
					"file output stream is open: index=" + index + ", contentItem=" + contentItem
				);
			}
			if (afc.getBytesWritten() != afc.getFileSize())
			{
				throw new IllegalArgumentException(
					"bytes written does not match file size: index=" + index + ", contentItem=" + contentItem
				);
			}
		}
	}

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class dbFileClass;
    static Class rdbmsFileContentsClass;

	/**
	 * When the class loads, registers RdbmsFileContents as an ignored type with the clone agent
	 * shared by all DbObject subclasses.
	 */
	static
	{
		DbObject.cloneAgent.addIgnoredType(rdbmsFileContentsClass == null ? (rdbmsFileContentsClass = loadClass("com.lansadex.content.rdbms.RdbmsFileContents")) : rdbmsFileContentsClass, true);
	}
}
