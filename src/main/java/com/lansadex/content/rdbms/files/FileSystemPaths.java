/*
 * Hands out storage paths for active and archived files from two shared generators, each backed by
 * its own SystemDAO counter. A generator reads a batch of consecutive paths from its counter in
 * one database operation and writes the next unused value back. It then serves that batch from
 * memory under a lock until the batch runs out. Instance methods delegate to the static
 * generators, so every instance draws from the same two sequences.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.data.error.DataDatabaseException;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.dao.SystemDAO;
import com.lansadex.content.rdbms.impl.ContentOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileSystemPaths {
	private static Log log = LogFactory.getLog(FileSystemPaths.class);
	
	protected String columnName = null;	
	protected List paths = null;
	/**
	 * The column name only selects which SystemDAO getter and setter a generator uses.
	 */
	protected static FileSystemPaths activePaths = new FileSystemPaths("NEXTACTIVEFILE");
	protected static FileSystemPaths archivedPaths = new FileSystemPaths("NEXTARCHIVEDFILE");

	/**
	 * Leaves columnName and paths null; such an instance is only usable through the methods that
	 * delegate to the static generators.
	 */
	public FileSystemPaths() {};

	protected FileSystemPaths(String columnName) {
		this.columnName = columnName;
		paths = new ArrayList(256);
	}

	public String nextActivePath() throws DataException {
		return activePaths.nextPath();
	}

	public String nextArchivedPath() throws DataException {
		return archivedPaths.nextPath();
	}

	/**
	 * Synchronized so concurrent callers never receive the same path. An empty batch triggers a
	 * database refill, and its failure becomes a DataDatabaseException.
	 */
	protected synchronized String nextPath() throws DataException {
		
		if (paths.isEmpty()) {
			try {
				paths = getNextPaths();
			} catch (Exception e) {
				throw new DataDatabaseException(e);
			}
		}
		
		return (String) paths.remove(paths.size()-1);
	}

	// Increments the trailing two-digit hex segment, carrying into the parent directory on overflow.
	protected String nextPath(final String path) {
		// Examples: "fs:D09" gives 10 and "fs:D0A"; "fs:D0F" gives 16 and "fs:D10"; "fs:DFF"
		// reaches 256 and takes the overflow branch.
		final int next = Integer.parseInt(path.substring(path.length() - 2), 16) + 1;
		if (next < 16) {
			return path.substring(0, path.length() - 1) + Integer.toHexString(next).toUpperCase();
		} else if (next < 256) {
			return path.substring(0, path.length() - 2) + Integer.toHexString(next).toUpperCase();
		} else {
			if (path.equals("fs:DFF")) {
				return "fs:D01/D00";
			} else {
				// Drops the last four characters, advances the parent and starts an F00 entry
				// below it, so "fs:D01/DFF" becomes "fs:D02/F00".
				return nextPath(path.substring(0, path.length() - 4)) + "/F00";
			}
		}
	}

	private List getNextPaths() throws Exception {
		return (List) new ContentOperation() {
			protected Object execute(final Object argument) throws Exception {
				final SystemDAO systemDAO = SystemDAO.get(pm);
				String next = null;
				if (columnName.equals("NEXTACTIVEFILE")) {
					next = systemDAO.getNextActiveFile();
				} else {
					next = systemDAO.getNextArchivedFile();
				}
				List nextPaths = new ArrayList();
				// Collects paths until the next one ends with F00, which is saved as the counter.
				// Starting from "fs:D02/F00", the batch runs F00 through FFF, 256 paths, and
				// "fs:D03/F00" is stored.
				do {
					nextPaths.add(next);
					next = nextPath(next);
				} while(!next.endsWith("F00"));
				// Reversed so that removing from the end of the list hands the paths out in
				// ascending order.
				Collections.reverse(nextPaths);	
				if (columnName.equals("NEXTACTIVEFILE")) {
					systemDAO.setNextActiveFile(next);
				} else {
					systemDAO.setNextArchivedFile(next);
				}	
				return nextPaths;
			}
		}.run(null);
	}
	
	/**
	 * Prints active paths without end, advancing the stored counter with each batch, until an
	 * error stops it.
	 */
	public static void main(final String[] args) {
		try {
			FileSystemPaths paths = new FileSystemPaths();
			while (true) {
				System.out.println(paths.nextActivePath());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
