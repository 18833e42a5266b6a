/*
 * Invisible top node of a Directory whose single child is the root folder; its refresh and load go
 * through the owner's header methods, which read the site's root directly, and the public
 * navigation calls throw UnsupportedOperationException.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.data.error.DataException;

public class DirectoryHeader extends DirectoryFolder {
    DirectoryHeader(Directory owner) {
        super(owner);
    }

    /**
     * Valid only once the header's contents are loaded, as the Directory constructor does.
     */
    synchronized DirectoryRoot getRoot() {
        return (DirectoryRoot)contents.get(0);
    }

    void refresh(boolean external) throws DataException {
        owner.refreshHeader(external);
    }

    void readContents(boolean readAlways, boolean external) throws DataException {
        owner.readHeader(readAlways, external);
    }

    public void open() {
        throw new UnsupportedOperationException("com.lansadex.content.app.directory.DirectoryHeader.open(): Invalid call");
    }

    public void close() {
        throw new UnsupportedOperationException("com.lansadex.content.app.directory.DirectoryHeader.close(): Invalid call");
    }

    public void toggle() {
        throw new UnsupportedOperationException("com.lansadex.content.app.directory.DirectoryHeader.toggle(): Invalid call");
    }

    public void setWorking() {
        throw new UnsupportedOperationException("com.lansadex.content.app.directory.DirectoryHeader.setWorking(): Invalid call");
    }
}
