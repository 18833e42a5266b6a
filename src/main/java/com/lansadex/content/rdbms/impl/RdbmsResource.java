/*
 * Holds one PersistenceManager with an open transaction for a unit of work. checkpoint commits and
 * opens a new transaction. commit or rollback ends the work and closes the manager, and after that
 * both calls do nothing.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.util.transaction.Resource;

import javax.jdo.PersistenceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RdbmsResource implements Resource {

	public RdbmsResource(RdbmsPersistence.Source source) throws Exception {
		RdbmsPersistence persistence = source.getPersistence();
		pm = persistence.newPersistenceManager();

		try {
			pm.currentTransaction().begin();
		} finally {
			// If begin failed, the manager is closed here so it is not left open; the exception
			// from begin still propagates.
			if (!pm.currentTransaction().isActive()) {
				try {
					pm.close();
				} catch (Throwable t1) {
					if (log.isDebugEnabled())
						log.debug("pm.close() failed", t1);
				}
			}
		}
	}

	public void checkpoint() throws Exception {
		try {
			pm.currentTransaction().commit();
		} finally {
			// Reopening in finally leaves an active transaction for later work even when commit
			// throws.
			if (!pm.currentTransaction().isActive())
				pm.currentTransaction().begin();
		}
	}

	public void commit() throws Exception {
		if (!pm.isClosed()) {
			if (pm.currentTransaction().isActive())
				pm.currentTransaction().commit();
			pm.close();
		}
	}

	public void rollback() throws Exception {
		if (!pm.isClosed()) {
			try {
				if (pm.currentTransaction().isActive())
					pm.currentTransaction().rollback();
				pm.close();
			} finally {
				// The manager is still open here only when rollback or the first close threw;
				// close is retried quietly while the original exception propagates.
				if (!pm.isClosed()) {
					try {
						pm.close();
					} catch (Throwable t1) {
						if (log.isDebugEnabled())
							log.debug("pm.close() failed", t1);
					}
				}
			}
		}
	}

	public PersistenceManager getPersistenceManager() {
		return pm;
	}

	private static Log log = LogFactory.getLog(RdbmsResource.class);

	private final PersistenceManager pm;
}
