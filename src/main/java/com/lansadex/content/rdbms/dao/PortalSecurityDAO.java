package com.lansadex.content.rdbms.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * The portal access of a content (PCSPORTALSECURITY): its entries (PCSPORTALMAPPEDSECURITY) give
 * portal objects an access level.
 */
public class PortalSecurityDAO extends DAOSupport {

    public static class Id extends DAOId {
        public Id() {
        }

        public Id(int id) {
            super(id);
        }

        public Id(String s) {
            super(s);
        }
    }

    private int id;

    public PortalSecurityDAO(int contentId) {
        this.id = contentId;
    }

    public static PortalSecurityDAO get(PersistenceManager pm, int contentId) {
        return (PortalSecurityDAO) DirectoryItemDAO.getObject(pm, new Id(contentId));
    }

    /**
     * Portal object ids (PortalDAO.Id) to access levels (Integer).
     */
    public Map getACL() {
        // A new map is built on each call, so changing it has no effect until it is passed to
        // setACL.
        Map acl = new HashMap();
        for (Iterator it = entries().iterator(); it.hasNext();) {
            PortalSecurityEntryDAO entry = (PortalSecurityEntryDAO) it.next();
            acl.put(new PortalDAO.Id(entry.getClassId(), entry.getObjectId()), Integer.valueOf(entry.getAccessLevel()));
        }
        return acl;
    }

    public void setACL(Map acl) {
        PersistenceManager pm = getPersistenceManager();
        // Every entry is replaced. The flush sends the deletes to the store before the inserts, so
        // an entry re-added with the same key does not meet its old row. An empty map leaves no
        // entries.
        pm.deletePersistentAll(entries());
        pm.flush();
        for (Iterator it = acl.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            PortalDAO.Id portalId = (PortalDAO.Id) entry.getKey();
            // Keys must be PortalDAO.Id and values Integer, or the cast throws.
            pm.makePersistent(new PortalSecurityEntryDAO(id, portalId.classId, portalId.id, ((Integer) entry.getValue()).intValue()));
        }
    }

    public void delete() {
        // The entries are deleted before the security record itself.
        getPersistenceManager().deletePersistentAll(entries());
        super.delete();
    }

    private Collection entries() {
        Query query = getPersistenceManager().newQuery(PortalSecurityEntryDAO.class, "contentId == id");
        // Flushing first makes the query see changes not yet written, such as entries just
        // deleted.
        query.addExtension(DAOHelper.FLUSH_BEFORE_QUERY, "true");
        query.declareParameters("int id");
        try {
            // The result is copied before closeAll, which closes the query's results.
            return new java.util.ArrayList((Collection) query.execute(Integer.valueOf(id)));
        }
        finally {
            query.closeAll();
        }
    }
}
