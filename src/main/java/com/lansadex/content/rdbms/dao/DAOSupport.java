package com.lansadex.content.rdbms.dao;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

import org.datanucleus.exceptions.NucleusObjectNotFoundException;

/**
 * Root of every DAO. A DAO is marked deleted (a soft delete) when the DELETED bit of its directory
 * item's ATTRIBUTES is set; load refuses such DAOs unless told not to check.
 */
public abstract class DAOSupport {

    public void load() {
        load(0);
    }

    /**
     * Reads the DAO's state from the store. A missing row, or one marked deleted (unless
     * DONT_CHECK_MARKED_DELETED is given), throws JDOObjectNotFoundException with the object id as
     * failed object. The load owner is loaded too unless DONT_FORWARD_TO_LOAD_OWNER is given. With
     * DAOHelper.validate the state is read again from the store, and a revision that changed since
     * this operation first read the DAO throws DAOOptimisticReadVerificationException.
     */
    public void load(int flags) {
        PersistenceManager pm = getPersistenceManager();
        // A new, deleted or transient DAO has no stored state to read. The owner forward and the
        // marked-deleted check still run for it.
        if (pm != null && !isNew() && !isDeleted()) {
            // Taken before the read so it can be compared with the version after it.
            Object version = JDOHelper.getVersion(this);
            try {
                // refresh drops in-memory changes, so it is used only on a clean DAO. A dirty DAO
                // is retrieved instead, which keeps its changes.
                if (DAOHelper.validate && !JDOHelper.isDirty(this)) {
                    pm.refresh(this);
                }
                else {
                    pm.retrieve(this);
                }
            }
            catch (JDOObjectNotFoundException e) {
                throw notFound(e);
            }
            catch (JDOUserException e) {
                // DataNucleus' retrieve reports a missing row as an instance it could not retrieve.
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof NucleusObjectNotFoundException) {
                        throw notFound(e);
                    }
                }
                throw e;
            }
            // A null version before the read means there was no earlier read to go stale.
            if (version != null && !version.equals(JDOHelper.getVersion(this))) {
                throw new DAOOptimisticReadVerificationException("Stale read of " + JDOHelper.getObjectId(this), this);
            }
        }
        if ((flags & DAOInitialize.DONT_FORWARD_TO_LOAD_OWNER) == 0) {
            DAOSupport owner = getLoadOwner();
            if (owner != null && owner != this) {
                // The owner gets DONT_FORWARD_TO_LOAD_OWNER so it does not forward again. The
                // other flags reach it too, so DONT_CHECK_MARKED_DELETED also skips the owner's
                // own check.
                owner.load(flags | DAOInitialize.DONT_FORWARD_TO_LOAD_OWNER);
            }
        }
        // Runs after the owner is loaded, so the DELETED bit it reads is current.
        if ((flags & DAOInitialize.DONT_CHECK_MARKED_DELETED) == 0 && isMarkedDeleted()) {
            throw notFound(null);
        }
    }

    /**
     * Rereads the state, dropping what this persistence manager holds of it.
     */
    public void reload() {
        PersistenceManager pm = getPersistenceManager();
        if (pm != null) {
            try {
                pm.refresh(this);
            }
            catch (JDOObjectNotFoundException e) {
                throw notFound(e);
            }
        }
    }

    public void persist(PersistenceManager pm) {
        pm.makePersistent(this);
    }

    public void delete() {
        // The DAO must have a persistence manager; a transient one has none.
        getPersistenceManager().deletePersistent(this);
    }

    public void evict() {
        PersistenceManager pm = getPersistenceManager();
        if (pm != null) {
            pm.evict(this);
        }
    }

    public boolean isNew() {
        return JDOHelper.isNew(this);
    }

    public boolean isDeleted() {
        return JDOHelper.isDeleted(this);
    }

    public boolean isMarkedDeleted() {
        // By default the mark lives on the owner. A DAO with no owner, or that is its own owner,
        // is never marked deleted here.
        DAOSupport owner = getLoadOwner();
        return owner != null && owner != this && owner.isMarkedDeleted();
    }

    public void setMarkedDeleted() {
        DAOSupport owner = getLoadOwner();
        // Without an owner there is no row to keep the mark.
        if (owner == null || owner == this) {
            throw new UnsupportedOperationException(getClass().getName() + " cannot be marked deleted");
        }
        owner.setMarkedDeleted();
    }

    public PersistenceManager getPersistenceManager() {
        return JDOHelper.getPersistenceManager(this);
    }

    /**
     * Returns the object of the given id in this DAO's persistence manager, or null if there is
     * none.
     */
    public Object getReference(Object oid) {
        try {
            // With validation the store is checked, so a missing row gives null rather than a
            // hollow instance.
            return getPersistenceManager().getObjectById(oid, true);
        }
        catch (JDOObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * The optimistic revision (the REVISION column). With load true the state is read first, so a
     * hollow DAO gives its stored revision.
     */
    public int getRevision(boolean load) {
        // A new DAO has no stored row to read. The flags read this DAO alone, even when it is
        // marked deleted.
        if (load && !isNew()) {
            load(DAOInitialize.DONT_FORWARD_TO_LOAD_OWNER | DAOInitialize.DONT_CHECK_MARKED_DELETED);
        }
        Object version = JDOHelper.getVersion(this);
        // A DAO with no version yet, such as one never stored, gives 0.
        return version == null ? 0 : ((Number) version).intValue();
    }

    /**
     * The DAO whose row this DAO's existence and deletion follow; null for a DAO on its own.
     */
    protected DAOSupport getLoadOwner() {
        return null;
    }

    protected JDOObjectNotFoundException notFound(Throwable cause) {
        Object oid = JDOHelper.getObjectId(this);
        // With no cause the nested array is null. The object id is the failed object either way.
        return new JDOObjectNotFoundException(getClass().getName() + " " + oid,
            cause == null ? null : new Throwable[] { cause }, oid);
    }
}
