/*
 * Wraps a JDO PersistenceManagerFactory whose connections come through the RDBMS context, and acts
 * as a ConnectionSource for raw SQL. The constructor sets up DAOHelper, stores the context and
 * then builds the factory that every later PersistenceManager comes from. A static accessor
 * returns the PersistenceManager of the current active RDBMS operation, and throws when none is
 * usable.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.connection.RdbmsDataSource;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.util.config.Settings;
import com.lansadex.content.util.sql.ConnectionSource;
import com.lansadex.content.util.transaction.Operation;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbmsPersistence implements ConnectionSource {

	private static final Log log = LogFactory.getLog(RdbmsPersistence.class);

	protected RdbmsPersistence(RdbmsContext f_context) throws Exception {
		DAOHelper.validate = Rdbms.VALIDATE;

		// initialize DAO
		DAOHelper.initialize();
		// The context must be assigned before newFactory runs, because getSettings dereferences
		// it.
		context = f_context;
		factory = newFactory();
	}

	public Vendor getVendor() {
		return context.getVendor();
	}

	public Settings getSettings() {
		return context.getSettings();
	}

	/**
	 * The factory takes its connections from the context's ConnectionContext, like the raw SQL does;
	 * DataNucleus uses a connection factory only when no connection URL is given.
	 */
	protected PersistenceManagerFactory newFactory() throws Exception {
		// Changes are made on a HashMap copy, so removing the URL and adding the factory leave the
		// context's settings as they were.
		Map settings = new HashMap(getSettings());
		settings.remove("javax.jdo.option.ConnectionURL");
		// The anonymous data source reads the outer context field, so its connections come from
		// the same context the factory was built for.
		settings.put("datanucleus.ConnectionFactory", new RdbmsDataSource() {
			public RdbmsContext getContext() {
				return context;
			}
		});
		return JDOHelper.getPersistenceManagerFactory(settings);
	}

	public PersistenceManagerFactory getPersistenceManagerFactory() {
		return factory;
	}

	public PersistenceManager newPersistenceManager() {
		return factory.getPersistenceManager();
	}

	/**
	 * A null current operation also fails the instanceof test, so a missing, foreign or inactive
	 * operation all raise IllegalStateException.
	 */
	public static PersistenceManager getCurrentPersistenceManager() {
		Operation operation = RdbmsOperations.getCurrent();
		if (!(operation instanceof RdbmsOperation) || !operation.isActive())
			throw new IllegalStateException("Operation not available");
		RdbmsOperation rdbmsOperation = (RdbmsOperation) operation;
		RdbmsResource rdbmsResource = rdbmsOperation.getResource();
		PersistenceManager pm = rdbmsResource.getPersistenceManager();
		if (pm == null || pm.isClosed())
			throw new IllegalStateException("No PersistenceManager");
		return pm;
	}

	public Connection acquireConnection() throws Exception {
		return DAOHelper.getConnection(getPersistenceManagerFactory());
	}

	/**
	 * Counterpart of acquireConnection: the caller hands back the connection it acquired, and it
	 * is closed.
	 */
	public void releaseConnection(Connection connection) throws Exception {
		connection.close();
	}

	private final RdbmsContext context;

	private final PersistenceManagerFactory factory;

	/**
	 * Supplies the persistence that RdbmsResource opens its PersistenceManager from.
	 */
	public interface Source {
		RdbmsPersistence getPersistence() throws Exception;
	}
}
