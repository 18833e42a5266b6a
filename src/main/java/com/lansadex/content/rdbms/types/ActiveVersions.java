package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbActiveVersion;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.RdbmsActiveVersions;
import com.lansadex.content.rdbms.dao.VersionDAO;

import java.util.Date;

import javax.jdo.JDOObjectNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content item versioning management for active versions.
 * <p>
 * An active version is referred to by its <code>contentId</code> and holds the checkout
 * state, checkout user and checkout date of a content item.
 * <p>
 * This class is a factory for {@link DbActiveVersion} value objects and their
 * {@link VersionDAO} persistent objects, as declared by
 * {@link com.lansadex.content.rdbms.RdbmsActiveVersions}.
 */
public class ActiveVersions extends Versions implements RdbmsActiveVersions {

    /*==================================================================*\
     |                           Constants
    \*==================================================================*/

    private final static Log log = LogFactory.getLog(ActiveVersions.activeVersionsClass == null ? ActiveVersions.activeVersionsClass = loadClass("com.lansadex.content.rdbms.types.ActiveVersions") : ActiveVersions.activeVersionsClass);

    /**
     * Caches the Class object for the log lookup; a null value means it is not yet loaded and is
     * filled on first use by loadClass.
     */
    static Class activeVersionsClass;

    /*==================================================================*\
     |                           Public Methods
    \*==================================================================*/

    public Object newValueObject() {
        return new DbActiveVersion();
    }

    /* The oid is the directory id of the version's content.
    */
    public Object newObjectId(Object vo) {
        // The id key is the directory id of the value object's content, so at most one active
        // version row exists per content item; content must be set before this is called.
        return new VersionDAO.Id(((DbActiveVersion) vo).content.directoryId);
    }

    public Object newObject(Object oid) {
        return new VersionDAO(((VersionDAO.Id) oid).id);
    }

    /**
     * A non-zero state records the current time as the checkout date, and zero clears it, so the
     * date is never left over from an earlier checkout.
     */
    public void updateCheckout(final int contentId, final int state, final int userId) throws DataException {
        new Operation() {

            protected Object execute(Object arguments) throws Exception {
                //fetch or create the underlying source DAO
                VersionDAO activeVersionDAO = null;
                try
                {
                    // A missing row is not an error here: the first checkout of a content item
                    // creates its active version row.
                    activeVersionDAO = VersionDAO.get(pm, contentId);
                }
                catch (JDOObjectNotFoundException e)
                {
                    activeVersionDAO = new VersionDAO(contentId);
                    // The new DAO is made persistent before its content is set, so the content
                    // link is assigned on a managed instance.
                    activeVersionDAO.persist(pm);

                    //a newly created DAO instance needs its parent content set
                    activeVersionDAO.setContent(contentId);
                }

                //update checkout-only properties.
                activeVersionDAO.setCheckoutUserId(userId);
                activeVersionDAO.setCheckoutState(state);
                // The date is cleared first so that a state of zero always ends with no checkout
                // date, whatever the row held before.
                activeVersionDAO.setCheckoutDate(null);

                //a checkout date is only kept for a non-zero checkout state
                if (state != 0)
                {
                    activeVersionDAO.setCheckoutDate(new Date());
                }

                return null;
            }
        }.run(null);
    }

    public Object select(final int contentId) throws DataException {
        // Never reports a missing active version; a content item without a row yields a checked-in
        // default value object instead.
        return (DbActiveVersion) new Operation() {

            protected Object execute(Object arguments) throws Exception {
                DbActiveVersion activeVersion = new DbActiveVersion();

                //fetch the underlying source DAO, if AV exists copy its state,
                //else, use default values and get the parent instance DbDirectoryItem.
                try
                {
                    VersionDAO activeVersionDAO = VersionDAO.get(pm, contentId);
                    activeVersion.assignFromDAO(activeVersionDAO, this);
                }
                catch (JDOObjectNotFoundException e)
                {
                    //set default values
                    activeVersion.checkoutState = 0;
                    // -1 stands for no checkout user; callers should test it rather than treat it
                    // as a user id.
                    activeVersion.checkoutUserId = -1;
                    activeVersion.checkoutDate = null;
                    // With no version row to copy from, the parent content is read straight from
                    // the directory by the same id.
                    activeVersion.content = (DbDirectoryItem) db.getDirectory().select(contentId);
                }

                return activeVersion;
            }
        }.run(null);
    }

    /*==================================================================*\
     |                            Helpers
    \*==================================================================*/

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Raised as an error rather than a checked exception so it can be thrown from a static
            // field initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
