package com.lansadex.content.util.transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One step of a nested, per-thread chain of operations; the first operation to join a transaction
 * owns its commit or rollback in finish().
 */
abstract public class Operation
{
    private final OperationManager manager; // Manager
    private boolean active = false; // Active boolean
    private boolean processing = false; // Processing boolean
    private Operation root = null; // Root
    private Operation parent = null; // Parent
    private Operation child = null; // Child
    private Transaction transaction = null; // Transaction
    private Throwable exception = null; // Exception
    private Object argument = null; // Argument
    private Object result = null; // Result

    // Constructor
    protected Operation(OperationManager om)
    {
        this.manager = om;
    }

    // Get operation manager
    public final OperationManager getManager()
    {
            return this.manager;
    }
    
    // Get active transaction
    public final Transaction getTransaction()
    {
            return this.transaction;
    }
    
    // Get root
    public final Operation getRoot()
    {
            return this.root;
    }
    
    // Get transactional root
    public final Operation getTransactionalRoot()
    {
            return (this.transaction == null) ? null : this.transaction.getOperation();
    }
    
    // Get parent
    public final Operation getParent()
    {
            return this.parent;
    }

    // Get child
    public final Operation getChild()
    {
            return this.child;
    }

    // Is active
    public final boolean isActive()
    {
            return this.active;
    }
    
    // Is suspended
    public final boolean isSuspended()
    {
            return this.child != null;
    }

    // Run
    public Object run(Object argument) throws Exception
    {
    	// Start
    	start(argument);

    	// Try to...
    	try
    	{
    		// Begin
    		argument = begin(argument);

    		// Execute
    		this.result = execute(argument);

    		// End
    		this.result = end(argument, this.result);
    	}

    	// Catch exceptions
    	catch (Throwable e) { setException(e); }

    	// Finally,
    	finally
    	{
    		// Finish
    		finish();
    	}

    	// Return result
    	return this.result;
    }

    // Begin (start operation logic)
    protected Object begin(Object argument) throws Exception
    {
            // Do nothing
            return argument;
    }


    // [abstract] Execute
    abstract protected Object execute(Object argument) throws Exception;

    // End (end operation logic)
    protected Object end(Object argument, Object result) throws Exception
    {
            // Do nothing
            return result;
    }

    // Start
    private void start(Object argument)
    {
            // Check if already active
            if (this.active) { throw new IllegalStateException("Operation is active"); }

            // Get transaction manager
            TransactionManager tm = this.manager.getTransactionManager();

            // Get established transaction; attempt to begin one if necessary
            this.transaction = tm.getCurrent();

            // Check if no active transaction...
            if (this.transaction == null)
            {
                    // Begin new transaction and go transactional
                    this.transaction = tm.beginTransaction();
            }

            // Check if no operation associated with transaction
            if (this.transaction.getOperation() == null)
            {
                    // Associate this operation with transaction
                    this.transaction.setOperation(this);
            }

            // Check if transaction listener
            if (this instanceof TransactionListener)
            {
                    // Add this operation to transaction listeners...
                    this.transaction.addListener((TransactionListener) this);
            }

            // Set current parent
            this.parent = this.manager.getCurrent();

            // Check if no parent...
            if (this.parent == null)
            {
                    // Set root
                    this.root = this;
            }

            // Parent also exists...
            else
            {
                    // Set root
                    this.root = this.parent.root;

                    // Suspend parent + set child
                    this.parent.child = this;
            }

            // Set current operation
            this.manager.setCurrent(this);

            // Initialize argument and result, and exception
            this.argument = argument;
            // Cleared so a reused operation does not report the previous run's result or
            // exception.
            this.result = null;
            this.exception = null;

            // Make active
            this.active = true;
    }

    // Finish
    private void finish() throws Exception
    {
        // Set processing
        this.processing = true;

        // Operation is transactional initiator...
        if (this.transaction.getOperation() == this)
        {
                // The first exception kept wins, so a commit failure is recorded only when execute
                // succeeded.
                try
                {
                        // Check for exceptions...
                        if (this.exception == null)
                        {
                                // Commit transaction
                                this.transaction.commit();
                        }

                        // Exception(s) occurred...
                        else
                        {
                                // Rollback transaction
                                this.transaction.rollback();
                        }
                }

                // Catch exceptions
                catch (Throwable e)
                {
                        // Try to...
                        try
                        {
                                // Set exception
                                setException(e);
                        }

                        // Ignore exceptions
                        catch (Throwable x) { }
                }

                // Check if transaction still active
                if (this.transaction.isActive())
                {
                        // Runs when commit or rollback threw before the transaction finished, so
                        // it is not left current on this thread.
                        try
                        {
                                // Rollback transaction
                                this.transaction.rollback();
                        }

                        // Catch exceptions
                        catch (Throwable e)
                        {
                                // Try to...
                                try
                                {
                                        // Set exception
                                        setException(e);
                                }

                                // Ignore exceptions
                                catch (Throwable x) { }
                        }
                }
        }

        // Check if parent exists
        if (this.parent != null)
        {
                // Resume parent + unset child
                this.parent.child = null;
        }

        // Reset current operation
        this.manager.setCurrent(this.parent);

        // Set inactive & no longer processing
        this.active = this.processing = false;

        // Check for exceptions...
        if (this.exception != null)
        {
                // Error
                if (this.exception instanceof Error)
                {
                        // Errors are rethrown unwrapped; every other Throwable is cast to
                        // Exception, since run() declares only Exception.
                        throw (Error) this.exception;
                }

                // Exception
                else
                {
                    throw (Exception) this.exception;
                }
        }
    }

    // Is processing
    boolean isProcessing()
    {
            return this.processing;
    }

    // Get argument
    final public Object getArgument()
    {
            return this.argument;
    }

    // Get result
    final public Object getResult()
    {
            return this.result;
    }

    // Get exception
    final public Throwable getException()
    {
            return this.exception;
    }

    // Set exception
    public void setException(Throwable t)
    {
            // Check if inactive...
            if (t != null && !this.active) { throw new IllegalStateException("Operation is inactive"); }

            // Check if existing exception does not exist...
            if (t == null ? true : this.exception == null)
            {
                    // Set exception
                    this.exception = t;
            }
    }

    static Class class$(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

 
    private static Log log = LogFactory.getLog(Operation.class);


	
}
