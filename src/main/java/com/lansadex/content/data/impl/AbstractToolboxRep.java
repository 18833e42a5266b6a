package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataException;

/**
 * Base of the toolboxes that take part in the site's start-up: the constructor registers the
 * toolbox with its site, which then runs the class initialization and upgrade once per class load
 * and the instance initialization for every site.
 */
abstract class AbstractToolboxRep implements ToolboxRep {

    protected final RdbiSiteRep site;

    /**
     * Registers in the constructor, so the site already holds this toolbox while a subclass
     * constructor is still running.
     */
    protected AbstractToolboxRep(RdbiSiteRep site) {
        this.site = site;
        // Subclass fields are not yet assigned when register receives this object.
        site.register(this);
    }

    public void initializeClass() throws DataException {
        doClassInitialization();
    }

    public void upgradeClass() throws DataException {
        doClassUpgrade();
    }

    public void initializeInstance() throws DataException {
        doInstanceInitialization();
    }

    protected abstract void doClassInitialization() throws DataException;

    protected abstract void doClassUpgrade() throws DataException;

    protected abstract void doInstanceInitialization() throws DataException;
}
