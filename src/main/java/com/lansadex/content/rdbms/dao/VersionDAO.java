package com.lansadex.content.rdbms.dao;

import java.util.Date;

import javax.jdo.PersistenceManager;

/**
 * The active version of a content (PCSACTIVE) and its check-out state.
 */
public class VersionDAO extends DAOSupport {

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
    private DirectoryContentDAO content;
    private int checkoutUserId = -1;
    private int checkoutState;
    private Date checkoutDate;

    /**
     * The id is set only here. There is no setter. Check-out user starts at -1, state at 0 and
     * date at null.
     */
    public VersionDAO(int id) {
        this.id = id;
    }

    public static VersionDAO get(PersistenceManager pm, int id) {
        return (VersionDAO) DirectoryItemDAO.getObject(pm, new Id(id));
    }

    public DirectoryContentDAO getContent() {
        return content;
    }

    /**
     * Sets the content of the given id; a missing one throws JDOObjectNotFoundException.
     */
    public void setContent(int contentId) {
        // Looks up by DirectoryContentDAO.Id. Any directory content at that id is accepted,
        // through this version's own manager.
        content = (DirectoryContentDAO) DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(contentId));
    }

    public int getCheckoutUserId() { return checkoutUserId; }
    public void setCheckoutUserId(int checkoutUserId) { this.checkoutUserId = checkoutUserId; }
    public int getCheckoutState() { return checkoutState; }
    public void setCheckoutState(int checkoutState) { this.checkoutState = checkoutState; }
    public Date getCheckoutDate() { return checkoutDate; }
    public void setCheckoutDate(Date checkoutDate) { this.checkoutDate = checkoutDate; }
}
