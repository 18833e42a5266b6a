/*
 * Gives the RDBMS layer one TransactionManager, created when the class loads; the static methods
 * only delegate to it, so every caller uses the same manager.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.util.transaction.Transaction;
import com.lansadex.content.util.transaction.TransactionManager;

public class RdbmsTransactions {
	public static TransactionManager getManager() {
		return manager;
	}

	public static Transaction getCurrent() {
		return manager.getCurrent();
	}

	public static Transaction beginTransaction() {
		return manager.beginTransaction();
	}

	private static final TransactionManager manager = new TransactionManager();
}
