/*
 * Keeps one current Operation per thread and is paired with a single TransactionManager, which
 * learns of this manager during construction. Operations make themselves current and restore their
 * parent through setCurrent, and the root lookups read from the current operation or transaction.
 */
package com.lansadex.content.util.transaction;

//Operation manager

public class OperationManager {
    private final ThreadLocal current = new ThreadLocal(); // Current operation
    private final TransactionManager tm; // Transaction manager

    // Constructors
    public OperationManager() {
        this(new TransactionManager());
    }

    public OperationManager(TransactionManager tm) {
        if (tm == null) {
            throw new NullPointerException();
        }
        this.tm = tm;
        // Throws IllegalStateException if tm already has an operation manager, so two managers
        // cannot share one.
        tm.setOperationManager(this);
    }

    // Get transaction manager
    public TransactionManager getTransactionManager() {
        return this.tm;
    }

    // Get current operation
    public Operation getCurrent() {
        return (Operation) this.current.get();
    }

    // Set current operation
    void setCurrent(Operation operation) {
        this.current.set(operation);
    }

    // Get root
    public Operation getRoot() {
        Operation current = getCurrent();
        return current == null ? null : current.getRoot();
    }

    // Get transactional root
    public Operation getTransactionalRoot() {
        Transaction transaction = this.tm.getCurrent();
        return transaction == null ? null : transaction.getOperation();
    }
}
