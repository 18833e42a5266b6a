/*
 * Extends the file value with image dimensions, hSize for width and vSize for height, where -1
 * means unknown. Each DAO method runs the file logic first and then copies the dimensions to or
 * from the same FileDAO or FileDAOA value.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.FileDAO;
import com.lansadex.content.rdbms.dao.FileDAOA;
import com.lansadex.content.rdbms.dao.property.ImageValueDAO;
import com.lansadex.content.rdbms.dao.property.ImageValueDAOA;

public class DbImage
	extends DbFile
{
	public int hSize = -1;

	public int vSize = -1;

	public DbImage()
	{
	}

	public DbImage(String fileName, RdbmsFileContents fileContents)
	{
		super(fileName, fileContents);
	}

	public DbImage(String fileName, RdbmsFileContents fileContents, int hSize, int vSize)
	{
		super(fileName, fileContents);
		this.hSize = hSize;
		this.vSize = vSize;
	}

	public DbImage(DbFile other)
	{
		super(other);
	}

	public DbImage(DbImage other)
	{
		super(other);

		this.hSize = other.hSize;
		this.vSize = other.vSize;
	}

	public void assignToDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		ImageValueDAO dao = (ImageValueDAO)daoO;
		// The file step runs first, so the store handles the insert or update before the
		// dimensions are set on the value; a null value skips the dimensions.
		super.assignToDAO(dao, context);
		FileDAO value = (FileDAO)dao.getValue();
		if (value != null)
		{
			value.setHeight(this.vSize);
			value.setWidth(this.hSize);
		}
	}

	public void assignFromDAO(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		ImageValueDAO dao = (ImageValueDAO)daoO;
		super.assignFromDAO(dao, context);
		FileDAO value = (FileDAO)dao.getValue();
		if (value != null)
		{
			// Width maps to hSize and height to vSize, the reverse of the order they are written
			// in assignToDAO.
			this.hSize = value.getWidth();
			this.vSize = value.getHeight();
		}
	}

	public void assignFromDAOA(Object daoO, DbObject.DAOContext context)
		throws Exception
	{
		ImageValueDAOA dao = (ImageValueDAOA)daoO;
		super.assignFromDAOA(dao, context);
		FileDAOA value = (FileDAOA)dao.getValue();
		if (value != null)
		{
			this.hSize = value.getWidth();
			this.vSize = value.getHeight();
		}
	}

	public void validate(DbContentItem contentItem, int index)
		throws IllegalArgumentException
	{
		// Both sizes accept -1 as unset and any value from 0 up; -2 or lower is rejected.
		if (this.hSize < -1)
		{
			throw new IllegalArgumentException(
				"Invalid hSize: index=" + index + ", contentItem=" + contentItem
			);
		}
		if (this.vSize < -1)
		{
			throw new IllegalArgumentException(
				"Invalid vSize: index=" + index + ", contentItem=" + contentItem
			);
		}
	}
}
