package com.lansadex.content.util.transaction;

//Transaction Manager

public final class TransactionManager
{
	/**
	 * Each thread has its own current transaction; nesting goes through the parent links.
	 */
	private final ThreadLocal current = new ThreadLocal(); // Current transaction
	private OperationManager om = null; // Operation manager

	// Get current transaction
	public Transaction getCurrent()
	{
		return (Transaction) this.current.get();
	}

	// Set current transaction
	void setCurrent(Transaction transaction)
	{
		this.current.set(transaction);
	}

	// Get root
	public Transaction getRoot()
	{
		Transaction tx = getCurrent();
		return tx == null ? null : tx.getRoot();
	}

	// Create new transaction
	public Transaction beginTransaction()
	{
		// Nests under, and suspends, this thread's current transaction if there is one.
		return new Transaction(this);
	}

	// Get operation manager
	public OperationManager getOperationManager()
	{
		return this.om;
	}

	// Set operation manager
	void setOperationManager(OperationManager om)
	{
		// Check if null operation manager...
		if (om == null) { throw new NullPointerException(); }

		// Check if operation manager already set!
		if (this.om != null) { throw new IllegalStateException("An operation manager is already associated with this transaction manager"); }

		this.om = om;
	}

	
}
