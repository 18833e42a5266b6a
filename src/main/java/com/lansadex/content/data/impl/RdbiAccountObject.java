/*
 * Supplies the shared state and behaviour of account objects built on one DbAccount directory row.
 * Name and description edits pass a modify check and then mark the object modified, save fills in
 * a default description, and the portal id is formed from the subclass's class id plus the row's
 * domain account id. Permission and role questions go straight to ContentSecurityManager with this
 * account as subject. The select, erase and edit-permission hooks here do nothing, leaving loading
 * and writing to subclasses.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.Account;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccount;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.util.portal.PortalId;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RdbiAccountObject extends RdbiDirectoryObject implements Account {

    /**
     * A new account is placed in folder 5; an existing row keeps its folder. The row is then
     * stored on this object.
     */
    protected RdbiAccountObject(OwningSite owner, DbAccount dbAccount, boolean exists) {
        super(owner, exists);
        if (!exists)
            dbAccount.directoryItem.folderId = RdbmsApi.SystemIds.SECURITY_FOLDER;
        this.setDbAccount(dbAccount);
    }

    public void setName(String name) throws DataException {
        if (log.isTraceEnabled()) {
            log.trace("setNameString(" + name + ")");
        }

        // The modify check runs before the row is touched, so a refused edit leaves the name
        // unchanged; markModified is reached only after the change is made.
        checkModifyOk();

        getDbAccount().directoryItem.itemName = name;
        markModified();
    }

    public void dbErase() throws DataException {
        if(log.isTraceEnabled()){
            log.trace("dbErase()");
        }

    }

    /**
     * Empty on purpose: loading is left to subclasses, such as RdbiAccountGroup, which calls this
     * and then reloads its own row.
     */
    public void dbSelect() throws DataException {
    }

    public Object save() throws DataException {
        // Only null is replaced; an explicit empty or non-empty description is saved as given.
        if (this.dbAccount.description == null)
            this.dbAccount.description = "";
        return super.save();
    }

    public DbDirectoryContent getDbDirectoryContent() throws DataException {
        return this.getDbAccount();
    }

    public PortalId getPortalId() {
        // For a group, class id 2 and a domain account id of 40 give PortalId(2, 40).
        return new PortalId(this.getPortalClassId(), this.getPortalObjectId());
    }

    public int getPortalObjectId() {
        // The row's domain account id doubles as the object id on the portal side.
        return this.getDbAccount().domainAccountId;
    }

    public String getDescription() {
        return this.getDbAccount().description;
    }

    public void setDescription(String description) throws DataException {
        if (log.isTraceEnabled()) {
            log.trace("setDescription(" + description + ")");
        }
        checkModifyOk();

        this.getDbAccount().description = description;
        markModified();
    }

    public boolean hasPermission(Folderable item) throws DataException {
        return ContentSecurityManager.hasPermission(this,item);
    }

	public boolean hasPermission(Folderable item, Permission permission) throws DataException {
		return ContentSecurityManager.hasPermission(this,item,permission);
	}

    public void checkPermission(Folderable item) throws ContentSecurityException, DataException {
        ContentSecurityManager.checkPermission(this,item);
    }

    public void checkPermission(Folderable item, Permission permission) throws ContentSecurityException, DataException {
        ContentSecurityManager.checkPermission(this,item,permission);
    }

    /**
     * Empty: account objects do no folder edit-permission check here.
     */
    protected void checkEditPermission(Folder folder) throws DataException {
    }

	public Role getRole(Folderable item) throws DataException {
		return ContentSecurityManager.getRole(this, item);
	}

    public String getLoginName() {
        // Any DataException from getName is swallowed, traced only, and an empty string returned,
        // so callers never see a lookup failure here.
        try {
            return this.getName();
        }
        catch (DataException e) {
            if (log.isTraceEnabled()) {
                log.trace("getLoginName(): " + e);
            }
        }

        return "";
    }


    public String toString() {
        return this.getDbAccount().toString();
    }

    boolean isBuiltIn() {
        return false;
    }

    protected DbAccount getDbAccount() {
        return dbAccount;
    }

    protected void setDbAccount(DbAccount dbAccount) {
        this.dbAccount = dbAccount;
    }

    protected String getObjName(Nameable obj) throws DataException {
    	// A null argument yields "<null>" instead of a NullPointerException.
    	return obj == null ? "<null>" : obj.getName();
    }

    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }
    
    private DbAccount dbAccount = null;
    static Class rdbiAccountObjectClass = null;
    /**
     * Uses the same cached lookup-by-name as RdbiAccountGroup; a missing class throws
     * NoClassDefFoundError.
     */
    private static Log log =
        LogFactory.getLog((rdbiAccountObjectClass == null) ?
        (rdbiAccountObjectClass = classForName("com.lansadex.content.data.impl.RdbiAccountObject")) : rdbiAccountObjectClass);

}
