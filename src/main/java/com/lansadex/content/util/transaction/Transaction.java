package com.lansadex.content.util.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Transaction

public final class Transaction {
	/**
	 * Captured at construction; checkState() refuses commit or rollback from any other thread.
	 */
	private final Thread thread = Thread.currentThread(); // Thread
	private final TransactionManager manager; // Manager
	private boolean active = true; // Active
	private boolean rollbackOnly = false; // Rollback only
	private boolean processing = false; // Processing
	private final Transaction root; // Root
	private final Transaction parent; // Parent
	private Transaction child; // Child
	private Resource resource = null; // Transaction resource
	/**
	 * Shared empty list until the first add, so transactions with no listeners allocate nothing.
	 */
	private List listeners = Collections.EMPTY_LIST; // Listeners
	private static final TransactionListener[] EMPTY_LISTENER_ARRAY = new TransactionListener[0]; // Empty listener array
	private Operation operation = null; // Operation

	// Constructor
	Transaction(TransactionManager tm) {
		// Set manager
		this.manager = tm;

		// Set current parent
		this.parent = tm.getCurrent();

		// Check if no parent...
		if (this.parent == null) {
			// Set root
			this.root = this;
		}
		// Parent also exists...
		else {
			// Set root
			this.root = this.parent.root;

			// Suspend parent + set child
			this.parent.child = this;
		}

		// Set current
		tm.setCurrent(this);
	}

	// Get transaction manager
	public TransactionManager getManager() {
		return this.manager;
	}

	// Get root
	public Transaction getRoot() {
		return this.root;
	}

	// Get parent
	public Transaction getParent() {
		return this.parent;
	}

	// Get child
	public Transaction getChild() {
		return this.child;
	}

	// Is active
	public boolean isActive() {
		return this.active;
	}

	// Is suspended
	public boolean isSuspended() {
		return this.child != null;
	}

	// Is rollback only
	public boolean isRollbackOnly() {
		return this.rollbackOnly;
	}

	// Set rollback only
	public void setRollbackOnly(boolean rollbackOnly) {
		// Check if inactive...
		if (!this.active) {
			throw new IllegalStateException("Transaction is inactive");
		}

		// Set rollback only
		this.rollbackOnly = rollbackOnly;
	}

	// Commit
	public void commit() throws Exception {
		// Check if rollback only...
		if (this.rollbackOnly) {
			// Rollback + throw exception
			rollback();
			// A rollback-only commit still rolls back and ends the transaction before the caller
			// gets RollbackException.
			throw new RollbackException();
		}

		// Check state
		checkState();

		// Set processing
		this.processing = true;

		// Try to...
		try {
			// Get listeners
			TransactionListener[] listeners = getListeners();

			// Process each listener
			for (int i = 0; i < listeners.length; i++) {
				// Process transaction committing
				listeners[i].transactionCommitting();
			}

			// Check if valid transaction resource
			if (this.resource != null) {
				// Commit resource
				this.resource.commit();
			}

			// Finish
			finish(true);
		}

		// Finally,
		finally {
			// Set not processing
			this.processing = false;
		}
	}

	// Rollback
	public void rollback() throws Exception {
		// Check state
		checkState();

		// Set processing
		this.processing = true;

		// finish(false) runs even if the resource rollback throws, so the transaction always
		// becomes inactive and the parent becomes current again.
		try {
			// Check if valid resource
			if (this.resource != null) {
				// Rollback transaction
				this.resource.rollback();
			}
		} 

		// Finally,
		finally {
			// Finish
			finish(false);

			// Set not processing
			this.processing = false;
		}
	}

	// Check state
	private void checkState() throws Exception {
		// Check if current thread differs from starting thread
		if (Thread.currentThread() != this.thread) {
			// Throw exception
			throw new UnsupportedOperationException(
					"Transaction must be ended from the same thread that started it");
		}

		// Check if already processing a commit or rollback
		if (this.processing) {
			// Throw exception
			throw new IllegalStateException(
					"Trasaction is already processing a commit or rollback");
		}

		// Check if inactive
		if (!this.active) {
			// Throw exception
			throw new IllegalStateException("Transaction is inactive");
		}

		// Check if suspended
		if (this.child != null) {
			// Throw exception
			throw new IllegalStateException("Transaction is suspended");
		}

		// Check if associated with operation that is not processing
		if (this.operation != null && !this.operation.isProcessing()) {
			// Throw exception
			throw new IllegalStateException(
					"Only the associated operation can end this transaction");
		}
	}

	// Finish (commit/rollback completed)
	private void finish(boolean commit) {
		// Get listeners
		TransactionListener[] listeners = getListeners();

		// Process each listener
		for (int i = 0; i < listeners.length; i++) {
			// Try to...
			try {
				// Process transaction committed or rollback completed
				listeners[i].transactionEnded(commit);
			}

			// Catch exceptions
			catch (Throwable e) {
				// Do nothing
			}
		}

		// Check if parent exists
		if (this.parent != null) {
			// Resume parent + unset child
			this.parent.child = null;
		}

		// Reset current transaction
		this.manager.setCurrent(this.parent);

		// Set inactive
		this.active = false;
	}

	// Get transaction resource
	public Resource getResource() {
		return this.resource;
	}

	// Set transaction resource
	public void setResource(Resource resource) {
		// Check if inactive...
		if (resource != null && !this.active) {
			throw new IllegalStateException("Transaction is inactive");
		}

		this.resource = resource;
	}

	// Get listeners (array)
	public TransactionListener[] getListeners() {
		// Check if no listeners
		if (this.listeners.isEmpty()) {
			// Return empty array
			return EMPTY_LISTENER_ARRAY;
		}

		// At least one listener exists; return listener array
		return (TransactionListener[]) this.listeners
				.toArray(new TransactionListener[this.listeners.size()]);
	}

	// Add listener
	public void addListener(TransactionListener listener) {
		// Check if null listener...
		if (listener == null) {
			// Throw exception
			throw new NullPointerException();
		}

		// Check if inactive...
		if (!this.active) {
			// Throw exception
			throw new IllegalStateException("Transaction is inactive");
		}

		// Check if no listeners...
		if (this.listeners == Collections.EMPTY_LIST) {
			// Set listeners
			this.listeners = new ArrayList();
		}

		// At least one listener exists; check if size greater than zero...
		else if (this.listeners.size() > 0) {
			// Remove existing listener (if any)
			removeListener(listener);
		}

		// Add listener
		this.listeners.add(listener);
	}

	// Has listener
	public boolean hasListener(TransactionListener listener) {
		// Check if listeners exist
		if (this.listeners.size() > 0) {
			// Process each listener
			for (Iterator i = this.listeners.iterator(); i.hasNext();) {
				// Check if listeners equal...
				if (i.next() == listener) {
					// Return true
					return true;
				}
			}
		}

		// No listener(s) match
		return false;
	}

	// Remove listener
	public void removeListener(TransactionListener listener) {
		// Check if listeners exist
		if (this.listeners.size() > 0) {
			// Process each listener
			for (Iterator i = this.listeners.iterator(); i.hasNext();) {
				// Check if listeners equal...
				if (i.next() == listener) {
					// Remove listener
					i.remove();

					// Stop
					return;
				}
			}
		}
	}

	// Clear listeners
	public void clearListeners() {
		this.listeners = Collections.EMPTY_LIST;
	}

	// Get operation
	public Operation getOperation() {
		return this.operation;
	}

	// Set operation
	void setOperation(Operation operation) {
		// Check if null operation
		if (operation == null) {
			// Throw exception
			throw new NullPointerException();
		}

		// Check if operation already set
		if (this.operation != null) {
			// Throw exception
			throw new IllegalStateException(
					"An operation is already associated with this transaction");
		}

		// Check if operation-transaction manager mismatch
		if (operation.getManager() != this.manager.getOperationManager()) {
			// Throw exception
			throw new IllegalArgumentException("Invalid operation manager");
		}

		this.operation = operation;
	}


}
