/*
 * Hands out unique int ids from one shared Singleton instance. It reserves them from a stored
 * counter in blocks of 1000, so most calls never touch the database. nextId is synchronized and
 * refills the block once it is used up.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.RdbmsUniqueIds;
import com.lansadex.content.rdbms.dao.UniqueIdsDAO;
import com.lansadex.content.rdbms.impl.RdbmsTransactions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Threadsafe implementation for <code>RdbmsUniqueIds</code>.
 */
public final class UniqueIds extends Content implements RdbmsUniqueIds, Singleton {

	public static UniqueIds getInstance() {
		// The instance comes through Types.getSingleton, so every RdbmsBase shares this one
		// instance and its reserved block.
		return (UniqueIds) Types.getSingleton(uniqueIdsClass == null ? uniqueIdsClass = classForName("com.lansadex.content.rdbms.types.UniqueIds") : uniqueIdsClass);
	}
	
	public synchronized int nextId() throws DataException {
		// Both fields start at -1, so the first call reserves a block. Example: a stored counter
		// of 5000 gives ids 5000 to 5999, and 6000 is stored.
		if (nextId == endId) {
			reserveIds();
		}
		return nextId++;
	}
	
	private void reserveIds() throws DataException {
		try {
			RdbmsTransactions.beginTransaction();
			new Type.Operation() {
				protected Object execute(Object argument) throws Exception {
					UniqueIdsDAO dao = UniqueIdsDAO.get(pm);
					// These locals shadow the fields, which is why the assignments use
					// UniqueIds.this. The fields change only after checkpoint returns, so a
					// failure leaves nextId equal to endId, and the next call tries the
					// reservation again.
					int nextId = dao.getNextId();
					int endId = nextId + CACHE_SIZE;
					dao.setNextId(endId);
					checkpoint();
					UniqueIds.this.nextId = nextId;
					UniqueIds.this.endId = endId;
					if (UniqueIds.log.isDebugEnabled()) {
						UniqueIds.log.debug("Reserved unique ids: nextId=" + nextId + ", endId=" + endId);
					}
					return null;
				}
			}.run(null);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	// Rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	private static final int CACHE_SIZE = 1000;
	static Class uniqueIdsClass;
	static Class classForName(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	private static final Log log = LogFactory.getLog(uniqueIdsClass == null ? uniqueIdsClass = classForName("com.lansadex.content.rdbms.types.UniqueIds") : uniqueIdsClass);
	private int nextId = -1;
	private int endId = -1;
}
