/*
 * Holds the one process-wide OperationManager, built on the RdbmsTransactions manager, that every
 * RdbmsOperation registers with; getCurrent and getTransactionalRoot delegate to it.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.util.transaction.Operation;
import com.lansadex.content.util.transaction.OperationManager;

public class RdbmsOperations {

    public static OperationManager getManager() {
        return manager;
    }

    public static Operation getCurrent() {
        return manager.getCurrent();
    }

    public static Operation getTransactionalRoot() {
        return manager.getTransactionalRoot();
    }

    private static final OperationManager manager = new OperationManager(RdbmsTransactions.getManager());

}
