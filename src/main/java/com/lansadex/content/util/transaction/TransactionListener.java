package com.lansadex.content.util.transaction;

//Transaction listener

public interface TransactionListener {
	// Transaction committing
	public abstract void transactionCommitting() throws Exception;

	// Transaction ended
	public abstract void transactionEnded(boolean committed) throws Exception;
}
