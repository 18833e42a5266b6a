package com.lansadex.content.rdbms.dao;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * The access control list of a content (PCSSECURITY): its entries (PCSSECURITYENTRIES) give each
 * account a role.
 */
public class SecurityDAO extends DAOSupport {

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

    public SecurityDAO(int contentId) {
        this.id = contentId;
    }

    public static SecurityDAO get(PersistenceManager pm, int contentId) {
        return (SecurityDAO) DirectoryItemDAO.getObject(pm, new Id(contentId));
    }

    /**
     * Account ids (Integer) to role ids (Integer).
     */
    public Map getACL() {
        // A new map is built on each call, mapping account id to role id.
        Map acl = new HashMap();
        for (Iterator it = entries().iterator(); it.hasNext();) {
            SecurityEntryDAO entry = (SecurityEntryDAO) it.next();
            acl.put(Integer.valueOf(entry.getAccountId()), Integer.valueOf(entry.getRoleId()));
        }
        return acl;
    }

    public void setACL(Map acl) {
        PersistenceManager pm = getPersistenceManager();
        // Works on a copy, so the caller's map is left as it was.
        acl = new HashMap(acl);
        // Existing entries are kept and updated in place, or deleted when their account is gone,
        // and what is left in the copy is new. For stored {1→3, 2→4} and acl {2→5, 9→3}, account 1
        // is deleted, 2 gets role 5 and 9 is created.
        for (Iterator it = entries().iterator(); it.hasNext();) {
            SecurityEntryDAO entry = (SecurityEntryDAO) it.next();
            Integer roleId = (Integer) acl.remove(Integer.valueOf(entry.getAccountId()));
            if (roleId == null) {
                pm.deletePersistent(entry);
            } else {
                entry.setRoleId(roleId.intValue());
            }
        }
        for (Iterator it = acl.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values must be Integer, or the cast throws.
            pm.makePersistent(new SecurityEntryDAO(id, ((Integer) entry.getKey()).intValue(), ((Integer) entry.getValue()).intValue()));
        }
    }

    public void delete() {
        // The entries are deleted before the security record itself.
        getPersistenceManager().deletePersistentAll(entries());
        super.delete();
    }

    private Collection entries() {
        Query query = getPersistenceManager().newQuery(SecurityEntryDAO.class, "contentId == id");
        // Makes the query see pending changes before reading.
        query.addExtension(DAOHelper.FLUSH_BEFORE_QUERY, "true");
        query.declareParameters("int id");
        try {
            // The result is copied before closeAll closes the query's results.
            return new java.util.ArrayList((Collection) query.execute(Integer.valueOf(id)));
        }
        finally {
            query.closeAll();
        }
    }
}
