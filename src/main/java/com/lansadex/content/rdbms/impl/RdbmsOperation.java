package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataOptimisticRetriesExceededException;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.DAOOptimisticReadVerificationException;
import com.lansadex.content.util.transaction.Operation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an operation inside the transactional framework, retrying the outermost operation after
 * optimistic or transient database failures.
 */
public abstract class RdbmsOperation extends Operation {

    /**
     * Initializes the instance
     */

    protected RdbmsOperation(RdbmsBase db, RdbmsPersistence.Source ps) {
        super(RdbmsOperations.getManager());
        this.db = db;
        this.ps = ps;
    }

    /**
     * Wraps transaction begin, execution and commit/abort
     * evaluating intermediate results
     */

    public Object run(Object object) throws DataException {
        // i counts attempts from 1. evaluate either throws or returns, and returning means run
        // again. With MAX_OPTIMISTIC_ATTEMPTS at 8, failures on attempts 1 through 7 are retried
        // and a failure on attempt 8 throws, so there are at most 8 runs.
        for (int i=1;;++i) {
            try {
                return super.run(object);
            } catch (Throwable t) {
                evaluate(t, i);
            }
        }
    }

    /**
     * Evaluates the exception from an operation invocation
     */

    private void evaluate(Throwable t, int i) throws DataException {
        if (log.isDebugEnabled()) {
            log.debug("Evaluate ", t);
        }

        // first run through the evaluators

        if (evaluators != null && evaluators.size() > 0) {
            Iterator iterator = evaluators.iterator();
            while (iterator.hasNext()) {
                ExceptionEvaluator evaluator = (ExceptionEvaluator)iterator.next();
                try {
                    evaluator.evaluate(t);
                } catch (ExceptionEvaluator.Error ee) {
                    log.debug("Ignoring evaluator exception", ee);
                } catch (DataException de) {
                    throw de;
                } catch (Throwable te) {
                    log.debug("Ignoring evaluator exception", te);
                }
            }
        }

        // evaluates according to type

        if (t instanceof JDOOptimisticVerificationException) {
            evaluate((JDOOptimisticVerificationException)t, i);
        } else if (vendor == null || (!vendor.isEmptyRow(t) && !vendor.isDeadlocked(t))) {
            throw RdbmsHelper.evaluate(vendor, t);
        } else {
            evaluate(new JDOOptimisticVerificationException(
                t.getMessage(), new Throwable[]{ t }), i);
        }
    }

    /**
     * Evaluates an optimistic exception and attempts to evict failed objects
     * @param e optimistic exception
     * @exception JDOOptimisticVerificationException if this is not the transactional root
     * @exception DataOptimisticRetriesExceededException to many retries
     * @exception DataException in case of a database exception
     */

    private void evaluate(JDOOptimisticVerificationException e, int i) throws DataException {

        // only attenpt to retry outermost transaction operations

        if (this != getTransactionalRoot()) {
            throw e;
        }

        // otherwise attenpt to evict failed objects from the cache

        if (i == MAX_OPTIMISTIC_ATTEMPTS) {
            throw new DataOptimisticRetriesExceededException(e);
        }

        // only non-read objects are evicted

        if (!(e instanceof DAOOptimisticReadVerificationException)) {
            try {
                // A separate resource is used only to evict and is always rolled back. Eviction
                // errors are logged and the retry still proceeds.
                RdbmsResource resource = newResource();
                if (resource != null) {
                    try {
                        PersistenceManager pm = resource.getPersistenceManager();
                        evictFailedObjects(pm, e);
                        log.debug("Evicted failed optimistic lock objects");
                    } finally {
                        resource.rollback();
                    }
                }
            } catch (Throwable te) {
                log.debug("Error evicting failed optimistic lock objects", te);
            }
        }

        if (log.isDebugEnabled()) {
            // Logs the number of the attempt about to start.
            log.debug("Optimistic attempt # " + (i+1));
        }
    }

    /**
     * Removes the object from the persistence manager cache
     * @param pm persistence manager
     * @param e exception
     */

    private void evictFailedObjects(PersistenceManager pm, JDOException e) {
        // Recurses through nested JDO exceptions so every failed object in the tree is removed.
        DAOHelper.removeObject(pm, e.getFailedObject());

        // possibly nested exceptions

        Throwable t[] = e.getNestedExceptions();
        if (t != null && t.length > 0) {
            for (int i=0; i<t.length; ++i) {
                if (t[i] instanceof JDOException) {
                    evictFailedObjects(pm, (JDOException)t[i]);
                }
            }
        }
    }

    /**
     * Begins processing yielding the persistence manager if requested
     */

    protected Object begin(Object argument) throws Exception {
        // The root operation creates the resource and the evaluator list. Nested operations share
        // the root's resource, persistence manager and evaluators, so evaluators added while
        // nested still apply when the root evaluates.
        argument = super.begin(argument);
    
        // Refreshed on every begin, including retries.
        vendor = ps.getPersistence().getVendor();
    
        resource = null;
        pm = null;
        if (getTransactionalRoot() == this) {
            resource = newResource();
            // newResource may be overridden to return null. In that case pm stays null and no
            // resource is attached to the transaction.
            if (resource != null) {
                pm = resource.getPersistenceManager();
                getTransaction().setResource(resource);
            }
            evaluators = new ArrayList();
        } else if (getTransactionalRoot() instanceof RdbmsOperation) {
            RdbmsOperation o = (RdbmsOperation)getTransactionalRoot();
            resource = o.resource;
            pm = o.pm;
            evaluators = o.evaluators;
        } else {
            // Mixing in a root operation of another type is rejected, because there is no resource
            // to share.
            throw new IllegalStateException("Transactional root is not an instance of " + 
                (rdbmsOperationClass==null ? rdbmsOperationClass=loadClass("com.lansadex.content.rdbms.impl.RdbmsOperation") : rdbmsOperationClass).toString());
        }
    
        return argument;
    }

    public final RdbmsBase getBase() {
        return db;
    }

    public final RdbmsPersistence.Source getPersistenceSource() {
        return ps;
    }

    public final Vendor getVendor() {
        return vendor;
    }

    protected RdbmsResource newResource() throws Exception {
        return new RdbmsResource(ps);
    }

    public final RdbmsResource getResource() {
        return resource;
    }

    protected final void beginTransaction() {
        RdbmsTransactions.beginTransaction();
    }

    protected final void checkpoint() throws Exception {
        resource.checkpoint();
    }

    public final boolean isDuplicateRow(Throwable t) {
        return vendor.isDuplicateRow(t);
    }

    public final boolean isDeadlocked(Throwable t) {
        return vendor.isDeadlocked(t);
    }

    /**
     * @exception IllegalStateException if the operation has not begun
     * @exception NullPointerException if a null evaluator is supplied
     */

    protected final void addEvaluator(ExceptionEvaluator evaluator) {
        // evaluators is set only in begin, so adding before the operation has begun fails.
        if (evaluator == null) {
            throw new NullPointerException();
        }
        if (evaluators == null) {
            throw new IllegalStateException("Operation has not begun");
        }
        evaluators.add(evaluator);
    }

    /** Maximum number of times a transaction will be attemped after optimistic exceptions */

    public static final int MAX_OPTIMISTIC_ATTEMPTS = 8;

    /** Logger */

    private static final Log log = LogFactory.getLog(RdbmsOperation.rdbmsOperationClass==null ?
            RdbmsOperation.rdbmsOperationClass=loadClass("com.lansadex.content.rdbms.impl.RdbmsOperation") : RdbmsOperation.rdbmsOperationClass);

    /** Back pointer */

    protected RdbmsBase db;

    /** The persistence source */

    protected RdbmsPersistence.Source ps;

    /** Vendor information */

    protected Vendor vendor;

    /** Resource */

    protected RdbmsResource resource;

    /** Persistence manager */

    protected PersistenceManager pm;

    /** Error evaluators (ExceptionEvaluator) */

    protected List evaluators;

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    static Class rdbmsOperationClass;
}
