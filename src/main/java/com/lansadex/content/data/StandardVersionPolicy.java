/*
 * Implements the version policy by passing each edit, cancel, unlock, save and delete call
 * straight to the supplied EditableTools. On checkin it archives a version under the site's
 * current user, and it refuses checkout and uncheckout with UnsupportedOperationException. It
 * holds no fields.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public class StandardVersionPolicy implements VersionPolicy {
    public StandardVersionPolicy() {
    }

    public void edit(EditableTools tools, int handle) throws DataException {
        tools.editContent(handle);
    }

    public int cancel(EditableTools tools, boolean lock) throws DataException {
        return tools.cancelEdit(lock);
    }

    public void unlock(EditableTools tools) throws DataException {
        tools.unlockContent();
    }

    public Object save(EditableTools tools) throws DataException {
        return tools.saveContent();
    }

    public void delete(EditableTools tools) throws DataException {
        tools.deleteContent();
    }

    public void checkout(ActiveVersionTools tools, boolean version) throws DataException {
        // UnsupportedOperationException is unchecked, so it reaches callers even though only
        // DataException is declared.
        throw new UnsupportedOperationException();
    }

    public void checkin(ActiveVersionTools tools, String comment) throws DataException {
        // The user is read from the site at checkin time, so whoever was last set through
        // Site.setCurrentUser is archived with the comment.
        Site site = tools.getSite();
        AccountUser user = site.getCurrentUser();
        tools.archiveVersion(user, comment);
    }

    public void uncheckout(ActiveVersionTools tools) throws DataException {
        throw new UnsupportedOperationException();
    }
}
