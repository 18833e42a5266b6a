package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.util.Filter;

/**
 * <code>UserPermissionFilter</code> is a utility <code>Filter</code>
 * class for filtering a <code>Collection</code> of <code>Object</code>s
 * by leaving out those that fail a <code>hasPermission</code> test for
 * the specified user for the specified permission.
 */
public class UserPermissionFilter implements Filter {

    /**
     * Both fields are fixed at construction, so one filter instance applies the same user and
     * permission to every item.
     */
    private final AccountUser user;
    private final Permission permission;

    /**
     * Constructs a <code>UserPermissionFilter</code> given the specified
     * <code>user</code> and <code>permission</code>. These values are used
     * for the <code>hasPermission</code> call to accept or reject items
     * that are passed to the <code>accept</code> method.
     * @param user The <code>user</code> for which to filter items. It must
     * be non-<code>null</code>.
     * @param permission The <code>permission</code> to be used for the filter.
     * It must be non-<code>null</code>.
     */
    public UserPermissionFilter(final AccountUser user, final Permission permission) {
        this.user = user;
        this.permission = permission;
    }

    /**
     * Returns <code>true</code> if the item passes the filter and
     * <code>false</code> if it should be removed. If the permission check
     * fails with a <code>DataException</code>, the item is rejected.
     * @param item The <code>Folderable</code> item to be tested for filtering.
     * @return whether the user has the permission on the item
     */
    public boolean accept(final Object item) {
        // Starts false so that an item whose check throws DataException is left out rather than
        // kept.
        boolean isValid = false;
        try {
            // A non-Folderable item makes this cast throw ClassCastException, which is not caught
            // here; only a DataException is turned into a rejection.
            isValid = user.hasPermission((Folderable)item, permission);
        } catch (final DataException e) {
        }
        return isValid;
    }
}
